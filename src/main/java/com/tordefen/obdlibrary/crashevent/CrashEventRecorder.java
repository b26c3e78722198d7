package com.tordefen.obdlibrary.crashevent;

import com.tordefen.obdlibrary.command.ConfigRequest;
import com.tordefen.obdlibrary.command.FullStatusReply;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.gps.GpsManager;
import com.tordefen.obdlibrary.log.AppLogger;

/**
 * The Class crashEventRecorder.
 */
public class CrashEventRecorder {

	/** The crash record. */
	private FullStatusReply record;

	/** The crash gps valid. */
	private boolean crashGpsValid;

	/** The crash t0 time. */
	private long crashT0Time;

	/** The started retry. */
	private boolean startedRetry = false;

	/** The retry count. */
	private int retryCount = 0;

	/**
	 * Download state for getCrashEventSnapshot. It is reset at the start of every call, so each
	 * download begins with a first-request query.
	 */
	private int packetIndex=0;
	private int totalPackets=0;
	private boolean firstRequest=true;
	private boolean retryStarted=false;
	
	private byte[] snapshotData = null;
	// Collects the data of all downloaded packets
	private byte[] downloadBuffer = null;	
	
	private byte[] headerBuffer = null;
	
	/**
	 * These hold the three angles from the last getCrashEventInfo call that received a status;
	 * they are also copied into its result.
	 */
	public int theta;
	public int phi;
	public int psi;
	
	/**
	 * Instantiates a new crash event recorder.
	 * 
	 * @param record             the crash record
	 */
	public CrashEventRecorder (FullStatusReply record) {
	
		this.record = record;

	}
	
	/** Converts the header being retrieved from the OBD2+ unit from the 
	 * opaque format into a structured format with suitably sized fields. */
	private static byte[] convertCrashHeader(byte[] O_Header, int crashIndex)
	{
		// A null header or one that is not exactly 12 bytes gets this all-zero array back
		// unchanged.
		byte[] C_Header = new byte[12];			// Converted Header
		long CrashUtcTimeMs= -1;
		
		int CrashUtcTimeValid=0; int CrashDay=0; int CrashMonth=0;
        int CrashYear=0; int CrashHour=0; int CrashMin=0; int CrashSec=0;
		
		if (O_Header != null && O_Header.length == 12)		
		{
			
		    int iCrashUtcTimeMs0 = O_Header[0] & 0xff;
		    int iCrashUtcTimeMs1 = O_Header[1] & 0xff;
		    int iCrashUtcTimeMs2 = O_Header[2] & 0xff;
		    int iCrashUtcTimeMs3 = O_Header[3] & 0xff;
		    int iCrashUtcTimeMs4 = O_Header[4] & 0xff;
		    int iCrashUtcTimeMs5 = O_Header[5] & 0xff;
		    int iCrashUtcTimeMs6 = O_Header[6] & 0xff;
		    int iCrashUtcTimeMs7 = O_Header[7] & 0xff;
		    int iCrashUtcTimeMs8 = O_Header[8] & 0xff;
		    int iCrashUtcTimeMs9 = O_Header[9] & 0xff;
		    int iCrashUtcTimeMs10 = O_Header[10] & 0xff;
		    int iCrashUtcTimeMs11 = O_Header[11] & 0xff;
			
			// Bit 0 of byte 0 flags a valid time. When it is clear, all date fields stay 0 and
			// CrashUtcTimeMs stays -1.
			CrashUtcTimeValid = iCrashUtcTimeMs0 & 0x01;
			
			// Unpack Time Value (Convert to MS)
			long elapsedTimeMs = (iCrashUtcTimeMs1 + (iCrashUtcTimeMs2 << 8) + (iCrashUtcTimeMs3 << 16) + ((long) iCrashUtcTimeMs4 << 24)) * 125L;

			// Unpack Date Values
			if (CrashUtcTimeValid==1) {

			CrashUtcTimeMs = elapsedTimeMs + ((long) 1262304000 * 1000); // Device time counts from 2010-01-01 UTC
				
                int[] ret = TimeUtils.toDateFields(CrashUtcTimeMs);
                // Each field is masked to its packed bit width: day 5, month 4, year 7 (offset
                // from 2000, so 2023 gives 23), hour 5, minute 6, second 6.
                CrashDay = (ret[0]) & 0x1F;
                CrashMonth = (ret[1]) & 0x0F;
                CrashYear = (ret[2]-2000) & 0x7F;
                CrashHour = (ret[3]) & 0x1F;
                CrashMin = (ret[4]) & 0x3F;
                CrashSec = (ret[5]) & 0x3F;
            }   
			
			// Unpack other values
			int CrashIndex =     crashIndex & 0x3FF;
			// Speed and checksum arrive little-endian (high byte at the odd index) and are written
			// out big-endian.
			int CrashSpeedKph = (iCrashUtcTimeMs6 << 8) + iCrashUtcTimeMs5 & 0xFFFF;
			// Bytes 8-9 hold a little-endian period; for example a period of 1000 gives a rate of
			// 100000 / 1000 = 100, kept to 12 bits. If both bytes are zero, the division throws
			// ArithmeticException.
			int CrashSampleRate = 100000 / ((iCrashUtcTimeMs9 << 8) + iCrashUtcTimeMs8) & 0xFFF;
			int CrashChecksum = (iCrashUtcTimeMs11 << 8) + iCrashUtcTimeMs10 & 0xFFFF;
			
			// Package the values into Header Buffer 12 Bytes
			C_Header[0] = (byte)(0xFF & ((CrashDay << 2) | (CrashUtcTimeValid << 7) | (CrashMonth >> 2)));
			// The output is one big-endian 96-bit stream: valid 1, day 5, month 4, year 7, hour 5,
			// min 6, sec 6, index 10, speed 16, raw byte 7 8, sample rate 12, checksum 16. Each
			// shift places a field across this byte boundary.
			C_Header[1] = (byte)(0xFF & ((CrashMonth << 6) | (CrashYear >> 1)));
			C_Header[2] = (byte)(0xFF & ((CrashHour << 2) | (CrashYear << 7)| (CrashMin >> 4)));
			C_Header[3] = (byte)(0xFF & ((CrashMin << 4) | (CrashSec >> 2)));
			C_Header[4] = (byte)(0xFF & ((CrashSec << 6) | (CrashIndex >> 4)));
			C_Header[5] = (byte)(0xFF & ((CrashIndex << 4)|(CrashSpeedKph >> 12)));
			C_Header[6] = (byte)(0xFF & (CrashSpeedKph >> 4));
			C_Header[7] = (byte)(0xFF & ((CrashSpeedKph << 4) | (iCrashUtcTimeMs7 >> 4)));
			C_Header[8] = (byte)(0xFF & ((iCrashUtcTimeMs7 << 4)|(CrashSampleRate >> 8)));
			C_Header[9] = (byte)(0xFF & CrashSampleRate);
			C_Header[10] = (byte)(0xFF & (CrashChecksum >> 8));
			C_Header[11] = (byte)(0xFF & CrashChecksum);	
		
			AppLogger.info("EventRecorder", "ConvertCrashHeader(), crashIndex=" + crashIndex);
			AppLogger.info("EventRecorder", "CrashUtcTimeMs= " + CrashUtcTimeMs);
			for (int i = 0; i < 12; i++) {AppLogger.info("EventRecorder", "O_Header[" + i + "]= 0x" + CompactNavFormat.toPaddedHex(O_Header[i] & 0xFF, 2));}	
			for (int i = 0; i < 12; i++) {AppLogger.info("EventRecorder", "C_Header[" + i + "]= 0x" + CompactNavFormat.toPaddedHex(C_Header[i] & 0xFF, 2));}	
		} else {		// If a bad header return a zero header

			AppLogger.error("EventRecorder", "E1004");	
		}
		return C_Header;	
	}

    /**
     * Sets the given bit in the error value.
     *
     * @param value the value
     * @param bitPos the bit pos
     * @return int
     */
    public int convertValue(int value, int bitPos) {
        return CompactNavFormat.withBit(value, bitPos, true);
    }


    /**
     * @return the crash start time or t0 time
     */
    public long getCrashT0Time(){
        return crashT0Time;
    }


	/**
	 * Downloads all packets of a crash event snapshot and converts its header.
	 * 
	 * @param dongle the dongle to query
	 * @param crashIndexLocal the crash event index
	 * @return the crash event snapshot
	 */		
	public EventSnapshot getCrashEventSnapshot(Dongle dongle, int crashIndexLocal) {
		
		packetIndex=0;
		totalPackets=0;
		firstRequest=true;
		downloadBuffer = null;
        retryStarted = false;
		
		// Define variables
        EventSnapshot result = new EventSnapshot();
        // Bit 0 is set on every result, so a completed download ends with failureCode 1; failures
        // add bit 9, 11, 12, 14 or 16.
        result.failureCode = convertValue(result.failureCode, 0); // Convert value from error number to bit error 
		AppLogger.debug("EventRecorder", "Start GetCrashEventSnapshot");
		boolean stop = false;
        while (!stop) {
            Object[] eventSnapshot = getEvent(dongle, packetIndex, totalPackets, crashIndexLocal, firstRequest);
            // A null status means getEvent got no usable reply or rejected its arguments; it is
            // handled as -1.
            if (eventSnapshot[2] != null) {
                result.status = (Integer) eventSnapshot[2];
            } else {
                result.status = -1;
            }

			if (result.status == 0) {      // Success
				if (firstRequest) {
					firstRequest = false;

					// Only the first reply decides the packet position and the total. Later
					// requests send these back to the dongle.
					packetIndex = (Integer) eventSnapshot[0];
					totalPackets = (Integer) eventSnapshot[1];

				}
				snapshotData = (byte[]) eventSnapshot[3];
				
				// Concatenate returned snapshot data to downloadBuffer
				downloadBuffer = CompactNavFormat.concatBytes(snapshotData,downloadBuffer);
				
			    // The 250-packet cap is checked on every reply. Stopping here leaves snapshotData
			    // null.
			    if (totalPackets > 250) {            // Too many packets reported
				   result.failureCode = convertValue(result.failureCode, 16);
	               stop = true;
			    } else if (packetIndex < totalPackets-1) {      // Need to keep looping to get all the packets
						
					packetIndex = packetIndex + 1;
			    
					try {
			    		Thread.sleep(100); // Some delay between retrieval
					} 
			    	catch (InterruptedException e) {
			    		e.printStackTrace();
			    	}
						
				} else {
					AppLogger.info("EventRecorder", "\ufffd\ufffd Download complete");

					// Convert the header at the front of the downloadBuffer
		    		headerBuffer = new byte[12];
			    					
			    	// This needs at least 12 downloaded bytes; fewer make arraycopy throw
			    	// IndexOutOfBoundsException.
			    	System.arraycopy(downloadBuffer, 0, headerBuffer, 0, 12);	// Copy from downloadBuffer to headerBuffer
			    	headerBuffer = convertCrashHeader(headerBuffer, crashIndexLocal); 	// Convert header returned from OBD2+ unit.  
			    	
			    	// The converted header overwrites the raw one in place. snapshotData therefore
			    	// carries the packed header followed by the raw payload of every packet.
			    	System.arraycopy(headerBuffer, 0, downloadBuffer, 0, 12);
			    	
                    result.snapshotData = downloadBuffer;

                    stop = true;
                }
			} else if (result.status == 13) {  // Buffer not full yet, wait and retry
	            // The first status 13 waits without counting. Up to five more waits follow, about
	            // 30 s in total, and the seventh consecutive 13 stops with bit 12. retryStarted is
	            // not cleared on success, so a later 13 continues the count. retryCount is shared
	            // with getCrashEventInfo.
	            if (!retryStarted){
	            	retryStarted = true;
	            	retryCount = 0;
					// Wait 5 seconds before retrying
					try {
					    Thread.sleep(5000);
					} 
					catch (InterruptedException e) {
					    e.printStackTrace();
					}
	            } else {
	                retryCount++; 
	                if (retryCount >= 6) {
                        result.failureCode = convertValue(result.failureCode, 12);
                        stop = true;
	                } else {
						// Wait 5 seconds before retrying
						try {
						    Thread.sleep(5000);
						} 
						catch (InterruptedException e) {
						    e.printStackTrace();
						}
	                }
	            }	
			} else if (result.status == -1) { // Error retrieving message from OBD2+ unit
                result.failureCode = convertValue(result.failureCode, 9);
                stop = true;
			}else if (result.status == 11) { // Retrieved event does not exist
                result.failureCode = convertValue(result.failureCode, 11);
                stop = true;
            }else {      // Unknown failure
                result.failureCode = convertValue(result.failureCode, 14);
                stop = true;
            }
		}

		AppLogger.debug("EventRecorder", "Finished GetCrashEventSnapshot");			 

		return result;
	}

	/**
	 * Gets the crash event information.
	 *
	 * @param index the crash event index
	 * @param snapshotHeader the event info header returned by the dongle
	 *
	 * @return the crash event info
	 */	
	public CrashEventInfo getCrashEventInfo( int index ,byte[] snapshotHeader) {
		
		AppLogger.info("EventRecorder", "CRASH_GET_ER_INFO State");
		CrashEventInfo crashInfo = new CrashEventInfo();
		
		// These are cleared first so getCrashT0Time and addGpsToPicture only reflect this call.
		crashGpsValid = false;
		crashT0Time = 0L;

		Object[] ret = parseEventInfo(index, snapshotHeader);

			// A null status means the header was null, shorter than 32 bytes, or had a nonzero
			// byte 30.
			if (ret[2] == null) {
				crashInfo.status = convertValue(crashInfo.status, 0);

			} else {
				int status = (Integer) ret[2];

				AppLogger.info("EventRecorder", "CRASH_GET_ER_INFO : status=" + status);

				try {
					int[] tm6dInfo = (int[]) ret[4];
					theta = tm6dInfo[1];
					phi = tm6dInfo[0];
					psi = tm6dInfo[2];
					int snapshotStatus = (Integer) ret[3];
					byte[] gpsInfo = (byte[]) ret[1];
					crashInfo.theta = theta;
					crashInfo.phi = phi;
					crashInfo.psi = psi;
					crashInfo.snapshotStatus = snapshotStatus;
					crashInfo.snapshotData = gpsInfo; 
				 	
			
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (status == 0) {

					if (ret[0] == null) {   // GPS data was null
						crashInfo.status = convertValue(crashInfo.status, 1); // error E: GPS info null
					}
					else {			

						long gpsT = (Long) ret[0];
	
						// -1 is what parseEventInfo returns when the header's time flag byte is
						// not 1; bit 2 is then set.
						if (gpsT != -1) {
							crashGpsValid = true;
							crashT0Time = gpsT;

							AppLogger.debug("EventRecorder", "crashGPS succesful: " + crashGpsValid + ", crashT0Time:" + crashT0Time);
						}
						else {
                            crashInfo.status = convertValue(crashInfo.status, 2);  // error E: ERR_GPS_INFO
							crashT0Time = 0L;
						}

						if (ret[1] == null) { // Snapshot info is null
							crashInfo.status = convertValue(crashInfo.status, 3); // error E: Er info is null
						}
						else {
							AppLogger.info("EventRecorder", "Update ER Variable: V_sEventRecorderCrashInfo");				

							byte[] gpsInfo = (byte[]) ret[1];
							int[] tm6dInfo = (int[]) ret[4];
							theta = tm6dInfo[1];
							phi = tm6dInfo[0];
							psi = tm6dInfo[2];
							int snapshotStatus = (Integer) ret[3];

							crashInfo.theta = theta;
							crashInfo.phi = phi;
							crashInfo.psi = psi;
							crashInfo.snapshotStatus = snapshotStatus;
							crashInfo.snapshotData = gpsInfo;
	
							
						}
					}

				} else if (status == 11) { // ER Info does not exist
                    crashInfo.status = convertValue(crashInfo.status, 5);  // error E: ERR_ER_EVENT_NO_EXIST
				}
				 
				else if (status == 13) {  // Buffer not full yet, wait and retry
		            // No wait happens here; the count only advances across repeated calls. On the
		            // sixth status 13 after the first, bit 4 is set.
		            if (!startedRetry){
		            	startedRetry = true;
		            	retryCount = 0;
		            }else{
						retryCount++; 
						if (retryCount == 6){
                            crashInfo.status = convertValue(crashInfo.status, 4);  // error E: SNAPSHOT BUSY
						}
					}
				}
				 
				else if (status == 12) {
					crashInfo.status = convertValue(crashInfo.status, 6); // error E: status == EVENT_RECORDER_DOWNLOAD_COMPLETE
					
				} else {  // Unknown or invalid error
					crashInfo.status = convertValue(crashInfo.status, 7); // error E: Invalid status status=
					
				}

			}

		return crashInfo;
	}
	 
	 /**
	  * Encodes the GPS history around the crash time into the picture.
	  *
	  * @param gpsinfo the picture to extend
	  * @return the encoded picture, or the given one if no valid crash GPS time exists
	  */
	public String addGpsToPicture(String gpsinfo) {

		if (GpsManager.getInstance() != null && crashGpsValid) {

				// The window runs from 40 s before to 30 s after the crash time; for t0 =
				// 1,000,000 ms it covers 960,000 to 1,030,000.
				gpsinfo = GpsManager.getInstance().encodeHistoryRange(crashT0Time - 40000L,
																	  crashT0Time + 30000L, gpsinfo);

		} else {
            AppLogger.debug("GPSManager", "Empty Gps Crash Picture");

		}
		return gpsinfo;
	}

	 /**
	  * Parses the event info header returned by the dongle.
	  *
	  * @param index the crash event index
	  * @param snapshotheader the event info header
	  * @return [gps time, gps info, command status, snapshot status, {phi, theta, psi}]
	  */
	public Object[] parseEventInfo(int index, byte[] snapshotheader) {
		
		Object[] result = new Object[5];
		byte[] gpsinfo = null;
		Integer CommandStatus = new Integer(254);
		Integer SnapshotStatus = -1;
		int Phi = -1;
		int Theta = -1;
		int Psi = -1;

		byte[] snapshotIndex = new byte[1];
		snapshotIndex[0] = (byte) index;
		
		// When the header is rejected, every result slot stays null and the log shows
		// CommandStatus 254.
		if (snapshotheader != null && snapshotheader.length >= 32 && snapshotheader[30] == 0){
			
			int Checksum_upper = snapshotheader[3] & 0xFF;
			int lower =(snapshotheader[4] & 0xFF);
			// Byte 3 is the time-valid flag (must be 1). Bytes 4-7 are a little-endian count of
			// 125 ms ticks from the same epoch used by convertCrashHeader.
			long T01=   (lower +  ((snapshotheader[5] & 0xFF) << 8) + ((snapshotheader[6] & 0xFF) << 16) + ((long) (snapshotheader[7] & 0xFF) << 24))*125L;
			
			Long gpsT;
			
		    if (Checksum_upper==0x01) {			    	
			   gpsT = new Long(T01+ 1262304000000L);
		    }  else {
		    	gpsT = new Long(-1);
		    }
		    
		    // Header bytes 8-22 land in reverse order, except that the 16-bit pairs (8,9),
		    // (17,18), (19,20) and (21,22) keep their own order. gpsinfo[0] repeats the snapshot
		    // status byte 29.
		    gpsinfo = new byte[16];
			gpsinfo[15]= snapshotheader[9];
			gpsinfo[14]= snapshotheader[8];
		    gpsinfo[13]= snapshotheader[10];
		    gpsinfo[12]= snapshotheader[11];
		    gpsinfo[11]= snapshotheader[12];
		    gpsinfo[10]= snapshotheader[13];
		    gpsinfo[9]= snapshotheader[14];
		    gpsinfo[8]= snapshotheader[15];
		    gpsinfo[7]= snapshotheader[16];
		    gpsinfo[6]= snapshotheader[18];
		    gpsinfo[5]= snapshotheader[17];
		    gpsinfo[4]= snapshotheader[20];		    
		    gpsinfo[3]= snapshotheader[19];
		    gpsinfo[2]= snapshotheader[22];
		    gpsinfo[1]= snapshotheader[21];
		    gpsinfo[0]= snapshotheader[29];
		    
		    // Because of the guard above, this is always 0 when set.
		    CommandStatus = new Integer((int)snapshotheader[30] & 0xFF);
		    SnapshotStatus = new Integer((int)snapshotheader[29] & 0xFF);
		    
		    // Each angle is a 16-bit little-endian value in 0..65535.
		    Phi=  (snapshotheader[23] & 0xFF) + ((snapshotheader[24] & 0xFF) * 256);
		    Theta=(snapshotheader[25] & 0xFF) + ((snapshotheader[26] & 0xFF) * 256);
		    Psi=  (snapshotheader[27] & 0xFF) + ((snapshotheader[28] & 0xFF) * 256);
		    
		    result[0] = gpsT;
			result[1] = gpsinfo;
			result[2] = CommandStatus;
			result[3] = SnapshotStatus;
			result[4] = new int[]{Phi, Theta, Psi};
				    
		}
  
		AppLogger.info("EventRecorder", "getEvenInfo(" + index + ") CommandStatus=" + CommandStatus  + " SnapshoStatus=" + SnapshotStatus 
				+ " Phi=" + Phi+ " Theta=" + Theta+ " Psi=" + Psi);				
		
		return result;
	}

	 /**
	  * Requests one packet of a stored event from the dongle.
	  *
	  * @param dongle the dongle to query
	  * @param packetIndexLocal the requested packet
	  * @param totalPacketsLocal the total number of packets
	  * @param crashIndexLocal the snapshot index
	  * @param firstRequest the firstRequest
	  *
	  * @return [packet index, total packets, status, packet data]
	  */
	private Object[] getEvent(Dongle dongle, int packetIndexLocal, int totalPacketsLocal, int crashIndexLocal, boolean firstRequest)  {
		
        Object[] result = new Object[4];
        Integer packetNumber = null;
        Integer totalPackets = null;
        Integer snapshotStatus = null;
        byte[] snapshotBuffer = null;

        byte[] request;

        AppLogger.info("EventRecorder", "getEvent() currentPacket=" + packetIndexLocal + " totalPacket=" + totalPacketsLocal + " index=" + crashIndexLocal + " firstRequest=" + firstRequest);

		if (firstRequest)	            
		{
			// The index must fit the single request byte. An out-of-range argument returns all
			// nulls, which the caller treats as status -1.
			if (crashIndexLocal < 0 || crashIndexLocal > 127) {
				AppLogger.error("EventRecorder", "E1296"); 
				return result;
			}
		}	
		else
		{
			// Later requests also send packet and total as 16-bit values. Packet 0 is only
			// reachable through the first request.
			if ( crashIndexLocal < 0 || crashIndexLocal > 127 
				 || packetIndexLocal > 65535 || packetIndexLocal < 1
				 || totalPacketsLocal > 65535 || totalPacketsLocal < 0 ) {
				AppLogger.error("EventRecorder", "1307");
				return result;
			}
		}
			
		// Raw request bytes; the command object below builds the request that is sent
		if (firstRequest) {
			 request = new byte[1];			
			 request[0] = (byte) (crashIndexLocal & 0xFF);
		}
		else
			request = new byte[]{(byte)(crashIndexLocal & 0xFF),
								 (byte)(packetIndexLocal & 0xFF),(byte)((packetIndexLocal & 0xFF00)>>8),
								 (byte)(totalPacketsLocal & 0xFF),(byte)((totalPacketsLocal & 0xFF00) >>8) 
								};	

	      ConfigRequest command = new ConfigRequest(crashIndexLocal,firstRequest,packetIndexLocal,totalPacketsLocal);

          byte[] snapshotResponse = null;
	      try {
              AppLogger.debug("ER", "ERGetEventCommand:" + TimeUtils.toHexString(command.buildRequest()));
              snapshotResponse = dongle.sendCommand(command.buildRequest(), 2000L, 3);
              AppLogger.debug("ER", "ERGetEventReply:" + TimeUtils.toHexString(snapshotResponse));

          } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	    // Byte 1 is a signed length; the frame is length + 3 bytes. Lengths of 0x80 or more read
	    // negative and fail the check.
	    if (snapshotResponse != null && snapshotResponse.length >= 9
	    		&& snapshotResponse[1] + 3 >= 9
	    		&& snapshotResponse[1] + 3 <= snapshotResponse.length) {
	        	
		   int dataByteCount = snapshotResponse[1] + 3; // length byte plus framing bytes
		        
		   int packet1 = snapshotResponse[3] & 0xFF;
		   int packet2= snapshotResponse[4] & 0xFF;
		   int total1= snapshotResponse[5] & 0xFF;
		   int total2 = snapshotResponse[6] & 0xFF;
		   packetNumber = new Integer (packet1+packet2*256);
		   totalPackets = new Integer(total2*256+total1);
	       				        
		   // For example, with byte 1 = 20 the frame is 23 bytes: status is at index 21, and
		   // packet data is indices 7-20, giving 14 = 23 - 9 bytes.
		   snapshotStatus = new Integer(snapshotResponse[dataByteCount-2] & 0xFF);

		   // Packet data starts at byte 7 and ends before the status byte
		   int dataLength = dataByteCount - 9;
		   snapshotBuffer = new byte[dataLength];
		   for (int i = 0; i < dataLength; i++) {
			   snapshotBuffer[i] = snapshotResponse[i + 7];
		   }

	    } 
	        
		result[0] = packetNumber;
			
		result[1] = totalPackets;
			
		result[2] = snapshotStatus;
		    
		result[3] = snapshotBuffer;

		return result;
	}
	
}
