/*
 * Validates and answers framed text commands from a server, received either directly or as an SMS
 * wrapped as "call:...,msg:...", and builds the reply, event, alert and failure messages the
 * device sends back. An incoming command is split into comma fields, its MAC is recomputed over
 * the text with the MAC removed, and its server id must exceed the last one stored under "YG".
 * Only then is it dispatched to the set, get or do handlers. Every outgoing text is a comma list
 * of code-plus-value pairs read through Params, stamped by insertMac after its two-character
 * prefix and handed to MessageDispatcher with a send mode digit taken from Params. One shared
 * instance holds the guard timestamps, the failure counter, the deferred ge/gc/gg values and the
 * heartbeat timer, and most of its entry points are synchronized on it.
 */
package com.tordefen.obdserverlibrary.communication.server;

import android.content.Intent;

import com.tordefen.obdlibrary.AppComponent;
import com.tordefen.obdlibrary.ObdApplication;
import com.tordefen.obdlibrary.command.DataReply;
import com.tordefen.obdlibrary.command.DeviceInfoReply;
import com.tordefen.obdlibrary.command.RangeCommand;
import com.tordefen.obdlibrary.command.Reply;
import com.tordefen.obdlibrary.command.ResponseFrame;
import com.tordefen.obdlibrary.command.ResponsePacket;
import com.tordefen.obdlibrary.command.ValueRequest;
import com.tordefen.obdlibrary.command.WriteRequest;
import com.tordefen.obdlibrary.connection.Dongle;
import com.tordefen.obdlibrary.event.EventDispatcher;
import com.tordefen.obdlibrary.event.EventMessage;
import com.tordefen.obdlibrary.fifo.MessagesFifo;
import com.tordefen.obdlibrary.format.CompactNavFormat;
import com.tordefen.obdlibrary.format.TimeUtils;
import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdserverlibrary.ServerApplication;
import com.tordefen.obdserverlibrary.params.Params;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.Vector;

public class ComProtocol {

    /**
     * The constructor is private, so getInstance is the only way to get an object, and every
     * caller shares the same tables, counters and deferred values.
     */
    private ComProtocol() {}

    /**
     * Creation happens under the class lock, so two threads calling this at the same time still
     * get the same instance.
     */
    public static synchronized ComProtocol getInstance() {
        if (instance == null) {
            instance = new ComProtocol();
        }
        return instance;
    }


    /**
     * First MAC chain step. The 8-bit input is rotated right by 1, XORed with the previous chain
     * value, and the result indexes the key table from Params. For 'A' (0x41) with key 0, the
     * rotation gives 0xA0 and the index is 160. The index ranges over 0..255, so the table must
     * hold at least 256 entries.
     */
    private int rotateRight1Lookup(int value, int key)
    {
		int rotated = (value >> 1 | value << 7) & 0xff;
		int index = (rotated ^ key) & 0xff;
        return Params.getPrivateKey()[index] & 0xff;

    }

    /**
     * Same step as rotateRight1Lookup but with a rotation of 3. For 0x41 the rotated byte is 0x28,
     * which is XORed with the chain value before the table lookup.
     */
    private int rotateRight3Lookup(int value, int key)
    {
		int rotated = (value >> 3 | value << 5) & 0xff;
		int index = (rotated ^ key) & 0xff;
        return Params.getPrivateKey()[index] & 0xff;
    }

    /**
     * Rotation by 5. For 0x41, 0x41>>5 is 2 and (0x41<<3)&0xff is 0x08, so the rotated byte is
     * 0x0A before the XOR and the lookup.
     */
    private int rotateRight5Lookup(int value, int key)
    {
		int rotated = (value >> 5 | value << 3) & 0xff;
		int index = (rotated ^ key) & 0xff;
        return Params.getPrivateKey()[index] & 0xff;

    }


    /**
     * Rotation by 7, which equals a left rotation by 1. For 0x41 the result is 0x82.
     */
    private int rotateRight7Lookup(int value, int key)
    {
		int rotated = (value >> 7 | value << 1) & 0xff;
		int index = (rotated ^ key) & 0xff;
        return Params.getPrivateKey()[index] & 0xff;
    }

    
    
	/**
	 * Sender and receiver must run this over exactly the same characters. For incoming commands
	 * that text is the frame with the MAC field emptied, and for outgoing ones it is the text
	 * before insertMac puts the MAC in. Each character advances four independent chains that all
	 * start at 0. The order of the characters matters, because each step feeds the previous chain
	 * value into the next lookup.
	 */
	public String computeMac(String msg) {
		     
		char[] incomingMsgAsBuffer = msg.toCharArray();        
        int key = 0;
        int v1 = 0,v2 = 0,v3=0;
        // four lookup chains over the key table, one byte each of the 32-bit MAC
        for (int idx = 0; idx < incomingMsgAsBuffer.length; idx++) {
        		key = rotateRight1Lookup(incomingMsgAsBuffer[idx], key);
        		v1 = rotateRight3Lookup(incomingMsgAsBuffer[idx], v1);
        		v2 = rotateRight5Lookup(incomingMsgAsBuffer[idx], v2);
        		v3 = rotateRight7Lookup(incomingMsgAsBuffer[idx], v3);
        }                
        
        // The chain bytes are widened to long before shifting, so a top byte of 0x80 or more gives
        // a positive value. For example, v3 = 0x80 yields 2147483648 instead of a negative int.
        long macInt = ((long)v3 << 24) | ((long)v2 << 16) | ((long)v1 << 8) | (long)key;
                
        return CompactNavFormat.toCompactString(macInt);
    }


    
    /**
     * Expected shape is "<c=MAC,id,field,...>" with a single command character c. The steps are:
     * framing checks, field split, MAC check, then the replay check on id. Only after all of these
     * pass is the id persisted and the command dispatched.
     */
    public synchronized void processIncomingServerMessage(String msgPayload)
    {
        AppLogger.info(TAG, "process Incoming Server message() msgPayload=" + msgPayload);

        // A malformed frame is only logged; no failure report goes back to the sender, unlike the
        // later checks.
        if (!(msgPayload.startsWith("<")))
        {
            AppLogger.error(TAG, "'<' missing");
            return;
        }

        if (!(msgPayload.endsWith(">")))
        {
            AppLogger.error(TAG, "'>' missing");
            return;
        }

        // The first '=' has to sit at index 2, which leaves exactly one command character between
        // '<' and '='.
        if (!(msgPayload.indexOf("=") == 2))
        {
            AppLogger.error(TAG, "3th character is not '='");
            return;
        }

        int firstCommaPos = msgPayload.indexOf(",");

        // A frame without a comma after the '=' (indexOf returns -1) is dropped silently.
        if (firstCommaPos <= 2)
            return;



        // The angle brackets are stripped before splitting. Field 0 is "c=MAC", field 1 is the
        // base-64 server id, and for get and set the last field is the ack id.
        Vector v = parseParams(msgPayload.substring(1, msgPayload.length() - 1));

        if (v.size() < 3)
        {
            AppLogger.error(TAG,"Invalid nber of params");
            sendFailure(msgPayload, "for");
            return;
        }
        // Removes the command character and the '=' to leave only the MAC.
        String incomingMac = ((String) v.elementAt(0)).substring(2);

		// Rebuilds the text the sender MACed: "<c=" followed by everything from the first comma,
		// including the closing '>'. For example, "<s=XYZ,1,ab>" becomes "<s=,1,ab>".
		String cmdWithoutMac = new StringBuffer(msgPayload.substring(0, 3)).append(msgPayload.substring(firstCommaPos)).toString();
		String computedMac = computeMac(cmdWithoutMac);
		
		if (!incomingMac.equals(computedMac))
        {
            AppLogger.error(TAG,"Invalid MAC");
            try {
                // The UTF-8 bytes are logged in hex so that a character-encoding mismatch behind a
                // bad MAC can be seen in the log.
                AppLogger.error(TAG, "command bytes:" + TimeUtils.toHexString(msgPayload.getBytes("UTF-8")));
            }catch (Exception ex){
                ex.printStackTrace();
            }
            sendFailure(msgPayload, "mac");
            return;
        }

        int serverMsgId = CompactNavFormat.parseIntRadix((String)v.elementAt(1),64);
        
        // Replay protection. The id must be strictly greater than the stored one, so a resent copy
        // of an accepted command fails with "msg".
        if(serverMsgId <= Params.getInt("YG")) {        	
        	AppLogger.error(TAG,"Invalid Server MsgId");
        	AppLogger.info(TAG,"ServerMsgId included into the message =" + serverMsgId);
        	AppLogger.info(TAG,"last valid ServerMsgId =" + Params.getInt("YG"));
        	sendFailure(msgPayload, "msg");
        	return;
        }
        
        //No Error, Store Last ServerMsgId        
        lastServerMsgId = serverMsgId;
        // The id is persisted before dispatch, so it counts as used even if the handler later
        // rejects the command.
        Params.setInteger("YG",lastServerMsgId);
        Params.commit();
                
        
        // The command character selects the handler: 's' for set, 'g' for get, 'd' for do.
        char code = ((String) v.elementAt(0)).charAt(0);

        if (code == 's')
        {
        	handleSetCommand(msgPayload, v, serverMsgId);

        }
        else if (code == 'g')
        {
        	handleGetCommand(msgPayload, v, serverMsgId);
        }

        else if(code == 'd')
        {
            dispatchDoCommand(msgPayload, v, serverMsgId);
        }
        else
        {
        	AppLogger.warn(TAG,"Server Command Not Supported");
            sendFailure(msgPayload, "for");
            return;
        }


    }
	
	/**
	 * Replies with "r=,<YB>,<ack>,<id>" followed by each requested code and its current value. The
	 * codes are fields 2 up to the one before last. For [g=M, 5, AX, k1], only index 2 is looped,
	 * giving ",AX" plus the value of AX.
	 */
	private void handleGetCommand(String msgPayload, Vector v, final int serverMsgId){
        String msgId = (String) v.elementAt(v.size() - 1);

        // A get needs at least one code, which means at least 4 fields, and a non-empty ack id.
        // Otherwise a "for" failure is sent and nothing is read.
        if ((msgId == null) || (msgId.equals("")) || (v.size() < 4))
        {
            AppLogger.warn(TAG, "Abort: ack missing");
            sendFailure(msgPayload, "for");
            return;

        }
        else
        {
            StringBuffer strBuf = new StringBuffer("r=,");
            strBuf.append(lookupValue("YB"));
            strBuf.append(",");
            strBuf.append(msgId);
            strBuf.append(",");
            strBuf.append(CompactNavFormat.formatInt(serverMsgId,64));
            
            
            // The server id is echoed in base 64, so the server can match the reply to its
            // request.
            for (int i = 2; i < v.size() - 1; i++)
            {
                strBuf.append(",");
                strBuf.append((String) v.elementAt(i));
                strBuf.append(lookupValue((String) v.elementAt(i)));
            }

			StringBuffer strBufWithMac = insertMac(strBuf);
            sendSms(strBufWithMac.toString());
        }
	}
	
	/**
	 * Runs in three passes: a syntax check of every field, a range check of every code, then
	 * storing. Because both checks finish before the first store, one bad field leaves every
	 * setting unchanged. Each field is a two-character code followed immediately by its value.
	 */
	private void handleSetCommand(String msgPayload, Vector v, final int serverMsgId){
	  //controle syntaxe avant d' effectuer le SET
        for (int i = 2; i < v.size() - 1; i++)
        {
            String msg = (String) v.elementAt(i);


            // A field shorter than 2 characters has no full code, and the substring(0, 2) calls
            // below would throw on it.
            if (msg.length() < 2)
            {
                AppLogger.warn(TAG,"Abort: Invalid Code (" + msg + ")");
                sendFailure(msgPayload, "for");
                return;
            }

        }

        for (int j = 2; j < v.size() - 1; j++)
        {
            String code = ((String) v.elementAt(j)).substring(0, 2);
            int intCode = CompactNavFormat.parseIntRadix(code, 64);
            // The code, parsed in base 64, must lie in 2048..2141 inclusive. Anything outside
            // rejects the whole command with "for".
            if ((intCode > 2141) || (intCode < 2048))
            {
                AppLogger.warn(TAG,"Abort: Code (" + intCode + ") out of the RW Range");
                sendFailure(msgPayload, "for");
                return;
            }
        }

        //controle de coherence entre les parametres ge,gc et gg
        gsSet = false;
        geSet = false;
        gcSet = false;
        ggSet = false;
        Params.resetCounters();



        for (int i = 2; i < v.size() - 1; i++)
        {

            String code_value = (String) v.elementAt(i);
            String code = code_value.substring(0, 2);
            String value = code_value.substring(2);

            // storeConfig holds ge, gc and gg back in fields. They are written just below, after
            // all other codes, in the order ge, gc, gg.
            storeConfig(code, value);

        }

        //stocker ge, gc et gg

        if (geSet) Params.setFromServer("ge", geValue);

        if (gcSet) Params.setFromServer("gc", gcValue);

        if (ggSet) Params.setFromServer("gg", ggValue);


        String msgId = (String) v.elementAt(v.size() - 1);

        // An empty ack id means no reply is sent, but the settings stay stored and the event below
        // is still posted.
        if (!(msgId.equals("")))
        {

            StringBuffer strBuf = new StringBuffer("r=,");

            strBuf.append(lookupValue("YB"));
            strBuf.append(",");
            strBuf.append(msgId);
            strBuf.append(",");
            strBuf.append(CompactNavFormat.formatInt(serverMsgId,64));

            // Each value is read back after storing, so the reply shows what Params now returns
            // for the code.
            for (int i = 2; i < v.size() - 1; i++)
            {
                strBuf.append(",");
                String code_value = (String) v.elementAt(i);
                String code = code_value.substring(0, 2);
                strBuf.append(code);
                strBuf.append(lookupValue(code));
            }

			StringBuffer sms = insertMac(strBuf);
           
			// A reply of 160 characters or more is not sent; a "len" failure report goes out
			// instead.
			if(sms.length() >= 160){
				sendFailure(msgPayload, "len");
			}
        	else sendSms(sms.toString());
        	
        }

        // Event 64 is posted after every set that passes validation, whether or not a reply was
        // sent.
        EventDispatcher.getInstance().postEvent(new EventMessage(64));
        
	}


    /**
     * Sends event eventIndex only after passing, in order, the index bound, the per-index flag,
     * the mode authorization and the guard time. It returns false at the first gate that fails,
     * and otherwise returns the dispatcher's result.
     */
    public synchronized boolean transmitEvent(int eventIndex)
    {
    	// Only the upper bound of the index is checked here.
    	if(eventIndex >= eventTable.length){
    		AppLogger.error(TAG, "transmitEvent Failure, Invalid Index ,"+eventIndex);
    		return false;
    	}
    	AppLogger.info(TAG, "EVENT ,"+eventTable[eventIndex][0]);

        if (!Params.isSecondaryFlagSet(eventIndex))
        {
            return false;
        }

        String code = eventTable[eventIndex][0];

        // Row columns: 0 is the code, 1 the guard time in seconds, 2 the last send time in
        // milliseconds, 3 the colon-separated modes allowed, and 5 the default code list.
        Long guardTime = Long.parseLong(eventTable[eventIndex][1]);
        Long last = Long.parseLong(eventTable[eventIndex][2]);
        String auth = eventTable[eventIndex][3];
        String value = eventTable[eventIndex][5].trim();
        String triD = "";

        // Each index takes its code list from its own Params key and replaces the table default.
        // Indexes 1, 2 and 3 also set the letter that switches to the trip message format.
        if (eventIndex == 1)
        {
            value = Params.getString("gm").trim();
            triD = "D";
        }
        else if (eventIndex  == 2)
        {
            value = Params.getString("gn").trim();
            triD = "A";
        }
        else if (eventIndex == 3)
        {
            value = Params.getString("go").trim();
            triD = "t";
        }
        else if (eventIndex == 0)
        {
            value = Params.getString("gl").trim();
        }
        else if (eventIndex == 4)
        {
            value = Params.getString("gp").trim();
        }
        else if (eventIndex == 6)
        {
            value = Params.getString("g3").trim();
        }
        else if (eventIndex == 7)
        {
            value = Params.getString("g4").trim();
        }
        else if (eventIndex == 5)
        {
            value = Params.getString("g2").trim();
        }
        
        // Current mode is bit 2 of "Aa" written as "0" or "1". Aa = 5 (binary 101) gives "1", and
        // Aa = 3 gives "0".
        String currentMode = CompactNavFormat.formatInt((Params.getInt("Aa") >> 2 ) & 0x01 ,10);
        
        boolean IsAuth = false; 
        // Authorization needs an exact match with one of the colon-separated entries. "0:1" allows
        // index 0 in both modes, while "1" allows an event only when the mode bit is set.
        Vector authList = CompactNavFormat.splitString(auth,':');

        if( authList!= null && authList.size() > 0)
        {
        	for(int i=0;i < authList.size(); i++)
        	{
        		if( ((String)authList.elementAt(i)).trim().equals(currentMode) )
        		{
        			IsAuth = true;
        			break;
        		}
        	}
        }

        if(!IsAuth){
        	
        	AppLogger.debug(TAG, "Event !authorized" + " (auth:" +auth+ ", curr mode:" +currentMode+")");
        	return false;
        }


        
        // The guard is given in seconds and the timestamps in milliseconds. With guard 60 and last
        // 1000000, sending is blocked until the server time reaches 1060000.
        Long dnow = TimeUtils.getServerDate().getTime();
        if (dnow < last + guardTime * 1000)
        {
            AppLogger.debug(TAG, "GuardTime Violation");
            return false;
        }

        // The send time is recorded before dispatch, so a failed send still starts the guard
        // window. The table lives only in this instance, so the timestamps start again at 0 with a
        // new instance.
        eventTable[eventIndex][2] = Long.toString(TimeUtils.getServerDate().getTime());

        String txt_msg;


        // Events without a trip letter use "e=,<YB>,<code>,<values>".
        if (triD.equals(""))
        {
            StringBuffer strBuf = new StringBuffer("e=,");
            strBuf.append(lookupValue("YB"));
            strBuf.append(",");
            strBuf.append(code);
            strBuf.append(",");
            strBuf.append(encodeCodeList(value));

			StringBuffer strBufWithMac = insertMac(strBuf);            
            txt_msg = strBufWithMac.toString();

        }
        else
        {
            // Trip events use "e=,<YB>,tri,<As>,<At>,<letter>,<values>" in place of the event
            // code.
            StringBuffer strBuf = new StringBuffer("e=,");
            strBuf.append(lookupValue("YB"));
            strBuf.append(",tri,");
            strBuf.append(lookupValue("As"));
            strBuf.append(",");
            strBuf.append(lookupValue("At"));
            strBuf.append(",");
            strBuf.append(triD);
            strBuf.append(",");
            strBuf.append(encodeCodeList(value));

			StringBuffer strBufWithMac = insertMac(strBuf);            
            txt_msg = strBufWithMac.toString();
        }

        // "gh" holds one send-mode digit per event, read from the right. With gh = "12", index 0
        // uses '2', index 1 uses '1', and index 2 gives pos -1 and is rejected.
        String dn = Params.getString("gh");

        int pos = dn.length() - 1 - eventIndex;
        if ((pos < 0) || (pos >= dn.length()))
        {
            AppLogger.error(TAG, "No transmission mode found for this event :"+eventIndex);
            return false;

        }
        // Character.digit returns -1 for a character that is not a decimal digit, and that value
        // is passed on as the send mode.
        int sendMode = Character.digit(dn.charAt(pos), 10);
        boolean result = MessageDispatcher.getInstance().sendMessage(new OutgoingMessage(sendMode, txt_msg));
        Params.commit();
        
        
        //After a cpd event, notify the event listeners
        if(eventIndex == 4){
        	EventMessage msg = new EventMessage(128);
        	EventDispatcher.getInstance().postEvent(msg);
        }

        return result;
    }


    /**
     * Same gates as transmitEvent, except that the flag comes from isFlagSet and the code list is
     * chosen by alert code instead of by index. A guard-time hit does not return early: it falls
     * through and returns false with no timestamp change.
     */
    public synchronized boolean transmitAlert(int alertIndex)
    {
    	if(alertIndex >= alertTable.length){
    		AppLogger.error(TAG, "transmitAlert Failure, Invalid Index ,"+alertIndex);
    		return false;
    	}
    	AppLogger.info(TAG, "ALERT,"+alertTable[alertIndex][0]);
    	
        boolean result = false;
        if (!Params.isFlagSet(alertIndex))
        {
            return false;
        }

        String code = alertTable[alertIndex][0];

        Long guardTime = Long.parseLong(alertTable[alertIndex][1]);
        Long last = Long.parseLong(alertTable[alertIndex][2]);
        String auth = alertTable[alertIndex][3];
        String value = alertTable[alertIndex][5].trim();
 
        // Each of the six alert codes reads its values from its own Params key. These values are
        // not trimmed, unlike the table default.
        if ("cpn".equals(code))
        {
            value = Params.getString("gr");

        }
        else if ("sab".equals(code))
        {
            value = Params.getString("gq");

        }
        else if ("vin".equals(code))
        {
            value = Params.getString("gv");

        }
        else if ("zin".equals(code))
        {
            value = Params.getString("gt");

        }
        else if ("zou".equals(code))
        {
            value = Params.getString("gu");

        }
        else if ("spd".equals(code))
        {
            value = Params.getString("gs");

        }
        String currentMode = CompactNavFormat.formatInt((Params.getInt("Aa") >> 2) & 0x01 ,10);
        
        boolean IsAuth = false; 
        
        Vector authList = CompactNavFormat.splitString(auth,':');

        if( (authList!= null) && (authList.size() > 0) )
        {
        	for(int i=0;i < authList.size(); i++)
        	{
        		if( ((String)authList.elementAt(i)).trim().equals(currentMode) )
        		{
        			IsAuth = true;
        			break;
        		}
        	}
        }

        if(!IsAuth){
        	
        	AppLogger.debug(TAG, "Alert !authorized" + " (current mode:" + currentMode +", auth:" +auth+ ")");
        	return false;
        }
        
        Long dnow = TimeUtils.getServerDate().getTime();
        if (dnow < last + guardTime * 1000)
        {
            AppLogger.debug(TAG, "GuardTime Violation");
        } // ne pas alterer last car le code est deja en memoire prend en compte le cas ou alert non authorizee
        else
        {
            // The timestamp is updated only on this sending path, so a blocked or unauthorized
            // alert does not restart its guard window.
            alertTable[alertIndex][2] = Long.toString(TimeUtils.getServerDate().getTime());
            StringBuffer strBuf = new StringBuffer("a=,");
            strBuf.append(lookupValue("YB"));
            strBuf.append(",");
            strBuf.append(code);
            strBuf.append(",");
            strBuf.append(encodeCodeList(value));
            
            StringBuffer strBufWithMac = insertMac(strBuf);
            String txt_msg = strBufWithMac.toString();
            
            // "gi" holds the send-mode digits for alerts, counted from the right end in the same
            // way as "gh" for events.
            String dn = Params.getString("gi");

            int pos = dn.length() - 1 - alertIndex;
            if ((pos < 0) || (pos >= dn.length()))
            {
                AppLogger.error(TAG, "No transmission mode found for this event :"+alertIndex);
                // Params is committed on this early exit too, the same as after a normal send.
                Params.commit();
                return false;

            }
            int sendMode = Character.digit(dn.charAt(pos), 10);

            // While the controller reports on-service and the network type is not 1, "cpn" is
            // forced to mode 1. The log names mode 1 as the SMS fifo.
            if("cpn".equals(code) && ServerApplication.getAppInterface().getController().isOnService() && (ProtocolUtils.getNetworkType() != 1 )){
                AppLogger.debug(TAG,"Force send cpn with SMS fifo");
                sendMode = 1;
            }

            result = MessageDispatcher.getInstance().sendMessage(new OutgoingMessage(sendMode, txt_msg));
            Params.commit();
        }
        return result;
    }


	/**
	 * Computes the MAC over the text with its MAC slot still empty, such as "r=,...", then splices
	 * it in after the two-character prefix to give "r=MAC,...". This is the inverse of the
	 * receive-side rebuild. Text shorter than 2 characters makes the first substring throw; the
	 * error is logged and an empty buffer is returned.
	 */
	private StringBuffer insertMac(StringBuffer strBuf){
		StringBuffer strBufWithMac = new StringBuffer();
		String strWithoutMac = strBuf.toString();
		String mac =computeMac(strWithoutMac);
		try{
			strBufWithMac.append(strWithoutMac.substring(0,2));
			strBufWithMac.append(mac);
			strBufWithMac.append(strWithoutMac.substring(2));
		}catch(IndexOutOfBoundsException e){
			AppLogger.errorWithCause(TAG,e,"E740 msg=" + strBuf);
		}
		
		return strBufWithMac;
	}

	/**
	 * Expects exactly 8 fields: [d=MAC, id, mode, flags, mode, delete, successAck, failureAck].
	 * The fifo deletes run first. A device update and an ack happen only when the flags bit is
	 * set, so flags 0 produces no reply at all.
	 */
	private void handleModeCommand(String msgPayload, Vector cmdParams, int serverMsgId){

        if(cmdParams.size() !=8){
            AppLogger.error(TAG,"DO_MODE params number Invalid");
            sendFailure(msgPayload, "for");
            return;
        }

        int modeFlags = CompactNavFormat.parseIntRadix((String) cmdParams.elementAt(3), 64);
        int mode = CompactNavFormat.parseIntRadix((String) cmdParams.elementAt(4), 64);
        int deleteCmd = CompactNavFormat.parseIntRadix((String) cmdParams.elementAt(5), 64);
        String successAck = (String) cmdParams.elementAt(6);
        String failureAck = (String) cmdParams.elementAt(7);

        // Flags and mode must be at most 1, and the delete mask at most 15.
        if((1 < modeFlags) || (1 < mode) || (15 < deleteCmd)){

            AppLogger.warn(TAG, "Do cmd invalid, param out of range");
            sendFailure(msgPayload, "for");
            return;
        }

        // Delete mask bits: 1 empties the crash fifo, 2 the SMS fifo, 4 the system fifo, and 8 the
        // trip fifo. A mask of 5 empties the crash and system fifos. Each fifo is emptied by
        // removing as many of its oldest messages as it currently holds.
        if((deleteCmd & 0x01) == 0x01){

            MessagesFifo fifo = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getCrashFifo();
            fifo.removeOldest(fifo.getMessageCount());
        }
        if((deleteCmd & 0x02) == 0x02){

            MessagesFifo fifo = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getSmsFifo();
            fifo.removeOldest(fifo.getMessageCount());
        }
        if((deleteCmd & 0x04) == 0x04){

            MessagesFifo fifo = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getSystemFifo();
            fifo.removeOldest(fifo.getMessageCount());
        }
        if((deleteCmd & 0x08) == 0x08){

            MessagesFifo fifo = ((ServerApplication) ServerApplication.getInstance()).getController().getService().getTripFifo();
            fifo.removeOldest(fifo.getMessageCount());
        }
        int servicePrevMode = (Params.getInt("Aa") >> 2) & 0x01;

        // Flagged bits come from mode and the rest keep their previous value. With flags 1, mode 0
        // and previous 1, this gives (~1 & 1) | (0 & 1) = 0. With flags 0 the previous mode is
        // kept.
        int serviceMode = ((~modeFlags) & servicePrevMode ) | (mode & modeFlags);
        serviceMode&=0x0f;

        // Switching the mode to 0 through a flagged command resets Params to factory values before
        // the device is contacted.
        if (((modeFlags & 0x01) == 0x01) && ((mode & 0x01)== 0x00))
        {
            Params.resetToFactory();

        }
        if ((modeFlags & 0x01) == 0x01)
        {
            Dongle dongle = ((ServerApplication) ServerApplication.getInstance()).getComponent().getDongle();
            AppLogger.debug(TAG,"Should update device (" + dongle +") mode to:" + serviceMode + ", from:" + servicePrevMode);
            // The device is contacted only when a dongle exists and its state is 32; otherwise
            // control goes straight to the failure ack.
            if(dongle != null && dongle.getState() == 32){
                try {
                    // Read, patch, write sequence: fetch the block, set payload index 43 to the
                    // low byte of serviceMode, send the RangeCommand, then write the patched
                    // payload back. Each step runs only when the previous reply is not null.
                    byte[] res = dongle.sendCommand(new ValueRequest(-134216960, 48).buildRequest(), 1000L, 1);
                    if(res != null){
                        DataReply infoReply = (DataReply)Reply.fromBytes(res);
                        byte[] payload = infoReply.getPayload();
                        payload[43] = (byte)(0xFF & serviceMode);
                        res = dongle.sendCommand(new RangeCommand(-134216960, 4096).buildRequest(), 1000L, 1);
                        if(res != null) {
                            res = dongle.sendCommand(new ResponseFrame(-134216960, 48, payload).toBytes(), 1000L, 3);
                            if(res != null){
                                ResponsePacket response = (ResponsePacket) Reply.fromBytes(res);
                                AppLogger.debug(TAG,"Device mode updated to:"+mode);
                                // Waits 2 s after the write before polling device status with a
                                // WriteRequest stamped with the current ticks.
                                Thread.sleep(2000L);
                                WriteRequest writeRequest = new WriteRequest();
                                writeRequest.setTicks(TimeUtils.getTicks());
                                DeviceInfoReply infoStatus = null;
                                res = dongle.sendCommand(writeRequest.encode() ,5000L, 3);
                                if(res != null){
                                    try {
                                        infoStatus = (DeviceInfoReply) Reply.fromBytes(res);
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                    if(infoStatus != null){
                                        // The polled status is copied into Params, including "Aa",
                                        // which later reads of the mode bit use. "AN" gets the
                                        // current UTC time.
                                        Params.setInteger("AO",infoStatus.getWriteIndex());
                                        Params.setInteger("AP",infoStatus.getReadIndex());
                                        Params.setInteger("AQ",infoStatus.getTripId());
                                        Params.setInteger("AR",infoStatus.getWord11());
                                        Params.setInteger("AS",infoStatus.getWord13());
                                        Params.setInteger("AT",infoStatus.getByte15());
                                        Params.setInteger("AU",infoStatus.getOdometer());
                                        Params.setInteger("AV",infoStatus.getSpeed());
                                        Params.setInteger("AW",infoStatus.getWord21() / 20);
                                        Params.setString("AX",infoStatus.getVin());
                                        Params.setInteger("Aa",infoStatus.getFlags());
                                        Params.setInteger("Ac",infoStatus.getDeviceStatus().getRpm());
                                        Params.setInteger("Ad",infoStatus.getDeviceStatus().getSpeedKmh());
                                        Params.setInteger("Ae",infoStatus.getDeviceStatus().getVoltageRaw());
                                        Params.setInteger("Af",infoStatus.getDeviceStatus().getCoolantRaw());
                                        Params.setInteger("Ag",infoStatus.getDeviceStatus().getIntakeRaw());
                                        Params.setInteger("Ah",infoStatus.getDeviceStatus().getThrottlePos());
                                        Params.setInteger("Ai",infoStatus.getDeviceStatus().getFuelLevel());
                                        Params.setInteger("Aj",infoStatus.getDeviceStatus().getFaultCount());
                                        Params.setString("AN", TimeUtils.formatUtcNow("ddMMyyHHmmss"));
                                        Params.commit();

                                        boolean pollingActive = infoStatus.isServiceActive();
                                        AppLogger.debug(TAG,"Service active from polling:"+pollingActive+", obd status:"+infoStatus.getFlags());
                                        // Success means the polled service state matches the
                                        // request: a nonzero mode with service active, or mode 0
                                        // with service inactive. Only that case returns early with
                                        // the success ack.
                                        if((serviceMode > 0 && pollingActive) || (serviceMode == 0 && !pollingActive)){
                                            if (!successAck.equals("")) {
                                                String r = buildStatusResponse(successAck, CompactNavFormat.formatInt(serverMsgId,64));
                                                sendSms(r);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }

                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // Reached on a missing or unready dongle, any null reply, a failed parse, any
            // exception, or a state mismatch. All of these send the failure ack if one was given.
            if (!failureAck.equals("")) {
                String r = buildStatusResponse(failureAck, CompactNavFormat.formatInt(serverMsgId,64));
                sendSms(r);
            }

        }


    }

    /**
     * Expects exactly 7 fields: mask, timeout in minutes, success ack and failure ack, after the
     * "diag" name. The work itself runs in DoDiagIntentService, which receives these values plus
     * the server id as extras.
     */
    private void handleDiagCommand(String msgPayload, Vector v, int serverMsgId){

        if (v.size() != 7) {
            AppLogger.error(TAG, "Abort, params nber Invalid");
            sendFailure(msgPayload, "for");
            return;
        }
        int diagActionsBitMask = CompactNavFormat.parseIntRadix((String) v.elementAt(3), 64);
        int timeoutInMin = CompactNavFormat.parseIntRadix((String) v.elementAt(4), 64);
        String successAck = ((String) v.elementAt(5)).trim();
        String failureAck = ((String) v.elementAt(6)).trim();
        // A running diagnostic is asked to abort, then polled once a second for up to 30 s. This
        // thread keeps the instance lock while it waits. The new service is started even if the
        // old instance is still set after 30 s.
        if(DoDiagIntentService.instance!=null)
        {
            AppLogger.debug("DoDiagIntentService", "sending stop to current Diag Service instance:" + DoDiagIntentService.instance);
            DoDiagIntentService.instance.abortRequested = true;
            long now = TimeUtils.getServerDate().getTime();
            while(DoDiagIntentService.instance!=null&&(TimeUtils.getServerDate().getTime()-now)<30000)
            {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLogger.debug("DoDiagIntentService", "Diag Service stopped, instance:"+DoDiagIntentService.instance);
        }

        Intent intent = new Intent(ServerApplication.getInstance(), DoDiagIntentService.class);
        intent.putExtra("actionBitMask", diagActionsBitMask);
        intent.putExtra("timeoutInMin", timeoutInMin);
        intent.putExtra("successAck", successAck);
        intent.putExtra("failureAck", failureAck);
        intent.putExtra("serverMessageId",serverMsgId);
        ServerApplication.getInstance().startService(intent);
        AppLogger.debug(TAG, "DoDiag Service started");
    }

    /**
     * Expects exactly 14 fields. Scope bit 1 requests the OBD firmware and bit 2 the ER firmware.
     * Field 4 "a" selects the install mode flag, fields 5 and 6 are the target versions, fields 8
     * and 9 the download URLs, field 11 the timeout in minutes, and fields 12 and 13 the acks.
     * "BT" records the result: the update status, or 1 or 2 for a bad URL and 4 or 5 for a failed
     * download.
     */
    private void handleOtapCommand(String msgPayload, Vector v, int serverMsgId){

        if (v.size() != 14) {
            AppLogger.error(TAG,"Abort, params nber Invalid");
			sendFailure(msgPayload, "for");
			return;
        }
        else{
            int scope = CompactNavFormat.parseIntRadix((String)v.elementAt(3), 64);
            int timeoutInMin = CompactNavFormat.parseIntRadix((String)v.elementAt(11), 64);
            String successAck = ((String) v.elementAt(12)).trim();
            String failureAck = ((String) v.elementAt(13)).trim();

            String installMode = (String) v.elementAt(4);
            String fwVersion = (String)v.elementAt(5);
            String erVersion = (String)v.elementAt(6);
            String reserved7 = (String)v.elementAt(7);
            String fwFetchUrl = (String)v.elementAt(8);
            String erFetchUrl = (String)v.elementAt(9);
            String reserved10 = (String)v.elementAt(10);

            ServerApplication sapp = ((ServerApplication) ServerApplication.getInstance());
            AppComponent component = ObdApplication.getInstance().getComponent();
            Dongle dongle = component.getDongle();
            long now = TimeUtils.getServerDate().getTime();

            // Requires a dongle in state 32 with no update already in progress; otherwise only the
            // final failure path runs.
            if(dongle != null && dongle.getState() == 32 && !component.isOtapInProgress()){
                if((scope & 0x01) > 0){
                    AppLogger.debug(TAG,"Requested OBD firmware update to "+fwVersion+", source url:"+fwFetchUrl);
                    AppLogger.debug(TAG,"Current OBD Version:"+dongle.getFirmwareVersion());
                    // If the same version is already installed, the command succeeds without
                    // downloading: BT is set to 0 and the success ack is sent.
                    if(fwVersion.equals(dongle.getFirmwareVersion())){
                        AppLogger.debug(TAG,"No need to update, same version already installed");
                        Params.setInteger("BT",0);
                        Params.commit();
                        if(!successAck.equals("")){
                            sendSms(buildFirmwareResponse(successAck,CompactNavFormat.formatInt(serverMsgId,64)));
                        }
                        component.finishUpdate();
                        return;
                    }
                    // Only URLs starting with "http" are fetched. Anything else sets BT to 1 and
                    // falls through to the ER branch or the failure ack.
                    if(fwFetchUrl.startsWith("http")){
                        try {
                            com.github.kevinsawicki.http.HttpRequest request = com.github.kevinsawicki.http.HttpRequest.get((CharSequence) fwFetchUrl);
                            if(request.ok()){
                                // The download goes into a temporary file in the application cache
                                // directory, which is then streamed to the update call.
                                File tmpOtapFile = File.createTempFile("obd_fw_",".cob", sapp.getCacheDir());
                                AppLogger.debug(TAG,"Downloading firmware...");
                                request.receive(tmpOtapFile);
                                AppLogger.debug(TAG,"firmware downloaded to:"+tmpOtapFile.getCanonicalPath());
                                // The timeout is converted from minutes to milliseconds in int
                                // arithmetic; 5 minutes becomes 300000.
                                int status = component.updateObdFirmware(fwVersion, new FileInputStream(tmpOtapFile), "a".equals(installMode), timeoutInMin * 1000 * 60);
                                Params.setInteger("BT",status);
                                Params.commit();
                                if(status==0){
                                    if(!successAck.equals("")){
                                        Params.setString("AH",fwVersion);
                                        Params.commit();
                                        dongle.setFirmwareVersion(fwVersion);
                                        sendSms(buildFirmwareResponse(successAck,CompactNavFormat.formatInt(serverMsgId,64)));
                                    }
                                }else{
                                    if(!failureAck.equals("")){
                                        sendSms(buildFirmwareResponse(failureAck,CompactNavFormat.formatInt(serverMsgId,64)));
                                    }
                                }
                                component.finishUpdate();
                                // A completed OBD update returns here, so with scope 3 the ER
                                // branch runs only when the firmware step fell through.
                                return;

                            }else{
                                AppLogger.debug(TAG, "Unable to download file from url:" + request.code());
                                Params.setInteger("BT", 4);
                                Params.commit();
                            }
                        }catch (Exception ex){
                            component.finishUpdate();
                            ex.printStackTrace();
                            AppLogger.debug(TAG,"Failed to update firmware");
                        }

                    }else{
                        component.finishUpdate();
                        AppLogger.debug(TAG,"Invalid url provided");
                        Params.setInteger("BT", 1);
                        Params.commit();
                    }
                }
                if((scope & 0x02) > 0){
                    AppLogger.debug(TAG, "Requested ER firmware update to " + erVersion + ", source url:" + erFetchUrl);
                    AppLogger.debug(TAG,"Current ER Version:"+dongle.getErVersion());

                    if(erVersion.equals(dongle.getErVersion())){
                        AppLogger.debug(TAG,"No need to update, same version already installed");
                        Params.setInteger("BT", 0);
                        Params.commit();
                        if(!successAck.equals("")){
                            sendSms(buildFirmwareResponse(successAck,CompactNavFormat.formatInt(serverMsgId,64)));
                        }
                        component.finishUpdate();
                        return;
                    }

                    if(erFetchUrl.startsWith("http")){
                        try {
                            com.github.kevinsawicki.http.HttpRequest request = com.github.kevinsawicki.http.HttpRequest.get((CharSequence) erFetchUrl);
                            if(request.ok()){
                                File tmpOtapFile = File.createTempFile("er_fw_",".cob", sapp.getCacheDir());
                                AppLogger.debug(TAG,"Downloading firmware...");
                                request.receive(tmpOtapFile);
                                AppLogger.debug(TAG,"firmware downloaded to:"+tmpOtapFile.getCanonicalPath());
                                FileInputStream fileInputStream = new FileInputStream(tmpOtapFile);
                                // The length passed for the ER image is what available() reports
                                // on the newly opened stream of the downloaded file.
                                Long erLen = Long.valueOf(fileInputStream.available());
                                AppLogger.debug(TAG,"ER len:"+erLen);
                                int status = component.updateErFirmware(erVersion, fileInputStream, erLen.longValue() ,"a".equals(installMode), timeoutInMin * 1000 * 60);
                                Params.setInteger("BT", status);
                                Params.commit();
                                if(status == 0){
                                    if(!successAck.equals("")){
                                        Params.setString("AJ", erVersion);
                                        Params.commit();
                                        dongle.setErVersion(erVersion);
                                        sendSms(buildFirmwareResponse(successAck, CompactNavFormat.formatInt(serverMsgId, 64)));
                                    }
                                }else{
                                    if(!failureAck.equals("")){
                                        sendSms(buildFirmwareResponse(failureAck,CompactNavFormat.formatInt(serverMsgId,64)));
                                    }
                                }
                                component.finishUpdate();
                                return;

                            }else{
                                AppLogger.debug(TAG,"Unable to download file from url:"+request.code());
                                Params.setInteger("BT", 5);
                                Params.commit();
                            }
                        }catch (Exception ex){
                            component.finishUpdate();
                            ex.printStackTrace();
                            AppLogger.debug(TAG,"Failed to update firmware");
                        }

                    }else{
                        component.finishUpdate();
                        AppLogger.debug(TAG,"Invalid url provided");
                        Params.setInteger("BT", 2);
                        Params.commit();
                    }
                }
            }else{
                AppLogger.debug(TAG, "Cannot process do-otap command because not connected");
            }
            // Reached when not connected, on a bad URL, a failed download, an exception, or a
            // scope with neither bit set. finishUpdate runs and the failure ack goes out if
            // present.
            component.finishUpdate();
            if(!failureAck.equals("")){
                sendSms(buildFirmwareResponse(failureAck,CompactNavFormat.formatInt(serverMsgId,64)));
            }
        }
    }

    /**
     * Field 2 names the do sub-command. The callers have already checked that there are at least 3
     * fields, so this read stays in range.
     */
    private void dispatchDoCommand(String msgPayload, Vector v, int serverMsgId) {

        String doCommand = (String)v.elementAt(2);

        if(doCommand.equals("mode"))
        {
            handleModeCommand(msgPayload, v, serverMsgId);

        }
        else if(doCommand.equals("otap"))
        {
            handleOtapCommand(msgPayload, v, serverMsgId);
        }
        else if(doCommand.equals("diag"))
        {
            handleDiagCommand(msgPayload, v, serverMsgId);
        }
        else{
            AppLogger.error(TAG, "DO-Function: "+ doCommand +" Not supported");
            sendFailure(msgPayload,"for");
        }

    }




    /**
     *  Sends a failure report for the given payload, at most 20 per day.
     *  Returns true if the report was accepted by the dispatcher.
     */

    private synchronized  boolean sendFailure(String payLoad, String errorCode)
    {
    	// The window is a rolling 24 hours from the first failure after the last reset, not a
    	// calendar day. The count is kept in memory only. If the window starts at t, a 21st
    	// failure at t+1h is blocked, and the count resets on the first failure after t+24h.
    	if (TimeUtils.getServerDate().getTime() > (dailyWindowStart + 24 * 3600 * 1000))
    	{
	    	dailyMessageCount = 0;
	    	dailyWindowStart = TimeUtils.getServerDate().getTime();
    	}

        if(dailyMessageCount >= 20)
        {
        	AppLogger.warn(TAG,"Failure Message BLOCKED by Limitation , FailureCode="+errorCode);
            return false;
        }

        String txt_msg;
        txt_msg = buildFailurePayload(payLoad, errorCode);
        
        // Failure reports use the first digit of "gk" as the send mode, while replies sent through
        // sendSms use "gj".
        int dn = Character.digit(Params.getString("gk").charAt(0), 10);
        boolean result = MessageDispatcher.getInstance().sendMessage(new OutgoingMessage(dn, txt_msg));
        // The counter goes up even when the dispatcher returns false.
        dailyMessageCount++;
        Params.commit();
        return result;

    }

    /**
     * Builds "f=MAC,<YB>,<errorCode>,<body>", where body is the offending command cut to its first
     * 143 characters. A 200-character payload keeps characters 0..142.
     */
    private synchronized String buildFailurePayload(String payLoad, String errorCode)
    {
        StringBuffer strBuf = new StringBuffer("f=,");
        String body = payLoad;
        if (body.length() > 143) body = body.substring(0, 143);
        strBuf.append(lookupValue("YB"));
        strBuf.append(",");
        strBuf.append(errorCode);
        strBuf.append(",");
        strBuf.append(body);
		StringBuffer strBufWithMac = insertMac(strBuf);
        return strBufWithMac.toString();
    }

    /**
     * All replies go through here with the first digit of "gj" as the send mode. The payload must
     * already carry its MAC.
     */
    public synchronized boolean  sendSms(String payLoad)
    {
    
        int dn = Character.digit(Params.getString("gj").charAt(0), 10);
        boolean result = MessageDispatcher.getInstance().sendMessage(new OutgoingMessage(dn, payLoad));
        Params.commit();
        return result;

    }

    /**
     * Unwraps "call:<number>,msg:<text>" and then validates the text in the same way as
     * processIncomingServerMessage. The handlers are given lastServerMsgId, which has just been
     * set to the incoming id.
     */
    public synchronized  void  processIncomingSms(String smsPayload)

    {

        AppLogger.info(TAG, "processIncomingSms() smsPayload=" + smsPayload);

        int deb = smsPayload.indexOf("call:");
        int end = smsPayload.indexOf(",msg:");

        String callNumber,msg;

       // Both markers must be present, with ",msg:" after "call:", or the SMS is dropped without a
       // failure report.
       if((deb <= -1)||( end <= -1)||( end <= deb) )
       {
        	AppLogger.warn(TAG,"not able to extract callNumber & message");
        	return;
       }
       
       // Offsets of 5 skip the markers "call:" and ",msg:", which both have that length. The
       // message text is trimmed, so surrounding spaces do not break the '<' and '>' checks.
       callNumber = smsPayload.substring(deb+5,end);
       msg = smsPayload.substring(end+5).trim();
       
       AppLogger.info(TAG,"SMSIN= " + msg);
       AppLogger.info(TAG,"CallNumber= " +callNumber);


        if (!(msg.startsWith("<")))
        {
            AppLogger.error(TAG, "'<' missing");
            return;
        }

        if (!(msg.endsWith(">")))
        {
            AppLogger.error(TAG, "'>' missing");
            return;
        }
         
        if (!(msg.indexOf("=") == 2))
        {
            AppLogger.error(TAG, "3th character is not '='");
            return;
        }

        int firstCommaPos = msg.indexOf(",");

        if (firstCommaPos <= 2)
            return;


        // A sender different from "gS" is only logged; the command is still processed if it passes
        // the MAC and id checks.
        if(!callNumber.equalsIgnoreCase(Params.getString("gS")))
        {
        	AppLogger.warn(TAG,"SMS-MT not coming from the server");
        }
        
        Vector v = parseParams(msg.substring(1, msg.length() - 1));

        if (v.size() < 3)
        {
            AppLogger.error(TAG,"Invalid nber of params");
            sendFailure(msg, "for");
            return;
        }
        String incomingMac = ((String) v.elementAt(0)).substring(2);

		
		String cmdWithoutMac = new StringBuffer(msg.substring(0, 3)).append(msg.substring(firstCommaPos)).toString();
		String computedMac = computeMac(cmdWithoutMac);

		// Unlike the server path, a MAC mismatch here is not followed by a hex dump of the bytes.
		if (!incomingMac.equals(computedMac))
        {
            AppLogger.error(TAG, "Invalid MAC");
            sendFailure(msg, "mac");
            return;
        }

        int serverMsgId = CompactNavFormat.parseIntRadix((String)v.elementAt(1), 64);

        if(serverMsgId <= Params.getInt("YG") )
        {
        	AppLogger.error(TAG, "Invalid Server MsgId");
        	AppLogger.info(TAG,"\ufffd ServerMsgId included into the SMS =" + serverMsgId);
        	AppLogger.info(TAG,"\ufffd last valid ServerMsgId =" + lastServerMsgId);
        	sendFailure(msg, "msg");
        	return;
        	
        }

        //No Error, Store Last ServerMsgId
        lastServerMsgId = serverMsgId;
        Params.setInteger("YG",lastServerMsgId);
        Params.commit();
        char code = ((String) v.elementAt(0)).charAt(0);

        if (code == 's')
        {
        	handleSetCommand(msg, v, lastServerMsgId);          

        }
        else if (code == 'g')
        {
        	handleGetCommand(msg, v, lastServerMsgId);
        }
        else if(code == 'd')
        {
            dispatchDoCommand(msg, v, lastServerMsgId);
        }
        else
        {
            AppLogger.warn(TAG, "Server Command Not Supported");
            sendFailure(msg, "for");
            return;
        }



    }



    /**
     * Splits on commas that are not directly preceded by '&', then passes each field through
     * unescapeSeparators. "a&,b,c" splits into "a&,b" (unescaped) and "c". The final field is
     * always appended, so "a,b," ends with an empty field and an empty input yields one empty
     * field.
     */
    private Vector parseParams(String str)
    {
        Vector result = new Vector();
        char prev = ' ';
        int start = -1;

        for(int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);

            // a comma preceded by '&' is part of the value, not a separator
            if ((c == ',') && (prev != '&'))
            {
                result.addElement(CompactNavFormat.unescapeSeparators(str.substring(start + 1, i)));
                start = i;
            }

            // prev holds the raw previous character, so a comma after "&&" is still treated as
            // escaped.
            prev = c;
        }

        if (start != str.length()) result.addElement(CompactNavFormat.unescapeSeparators(str.substring(start + 1, str.length())));

        return result;
    }



    /**
     * Replaces any running heartbeat with a new Timer thread. The period is "g5" minutes, but 1
     * minute or less becomes 24 hours: g5 = 30 gives 1800000 ms and g5 = 1 gives 86400000 ms. The
     * first run waits one full period, or 1 s when immediate is set.
     */
    public synchronized void scheduleHeartBeat(boolean immediate)
    {

        if (heartbeatTimer != null)
        {
        	// Cancelling first ensures only one heartbeat timer runs; the field is static, so all
        	// instances share it.
        	heartbeatTimer.cancel();
        	heartbeatTimer = null;
		}

		heartbeatTimer = new Timer("HeartBeatTimer");

		Long period = Long.valueOf(60000 * Params.getInt("g5"));
		if (period <= 60000){
			period = Long.valueOf(86400000);
		}
		Long delay = period;
		if(immediate){
			delay = Long.valueOf(1000);
		}

		AppLogger.debug(TAG,"HeartBeatTimer sceduled with period:"+(period/60000)+" min and delay: "+(delay/60000)+ " min");
		heartbeatTimer.scheduleAtFixedRate(new TimeoutTask(this), delay, period);
	}

    /**
     * Called by handleSetCommand for each field. "ge", "gc" and "gg" are only held in fields here,
     * and written later by handleSetCommand. "g5" is stored and the heartbeat restarted with a 1 s
     * delay. "gS" and every other code are written at once.
     */
    public void storeConfig(String code, String value)
    {
        if (code.equals("gS"))
        {
        	gsSet = true;
            Params.setFromServer(code,value);
            
        }
        else if (code.equals("ge"))
        {
        	geValue = value;
        	geSet = true;
        }
        else if (code.equals("gc"))
        {
        	gcValue = value;
        	gcSet = true;
        }
        else if (code.equals("gg"))
        {
        	ggValue = value;
        	ggSet = true;
        }

        else if (code.equals("g5"))
        {
            Params.setFromServer(code, value);
            scheduleHeartBeat(true);

        }
        else
        {
            Params.setFromServer(code,value);
        }

    }


    
    /**
     * Returns a MACed "r=" reply carrying a fixed set of seven codes. The caller sends it.
     */
    public synchronized  String buildStatusReport(String msgId, String serverMsgId)
    {
        StringBuffer strBuf = new StringBuffer("r=,");
        strBuf.append(lookupValue("YB"));
        strBuf.append(",");
        strBuf.append(msgId);


        strBuf.append(",");
        strBuf.append(serverMsgId);
        strBuf.append(",");
        strBuf.append(encodeCodeList("BN:BK:BM:AN:Aa:Aj:AX"));
	
		StringBuffer strBufWithMac = insertMac(strBuf);
		return strBufWithMac.toString();        
    }
    
    /**
     * Same shape as buildStatusReport but with the code list used to answer mode commands.
     */
    public synchronized  String buildStatusResponse(String msgId, String serverMsgId)
    {
        StringBuffer strBuf = new StringBuffer("r=,");
        strBuf.append(lookupValue("YB"));
        strBuf.append(",");
        strBuf.append(msgId);


        strBuf.append(",");
        strBuf.append(serverMsgId);
        strBuf.append(",");
        strBuf.append(encodeCodeList("Aa:BD:BE:BF:BG:AX"));

		StringBuffer strBufWithMac = insertMac(strBuf);
      	return strBufWithMac.toString();

    }

    /**
     * Same shape again, with the code list used for firmware update answers, which ends with the
     * "BT" result.
     */
    public synchronized  String buildFirmwareResponse(String msgId, String serverMsgId)
    {
        StringBuffer strBuf = new StringBuffer("r=,");
        strBuf.append(lookupValue("YB"));
        strBuf.append(",");
        strBuf.append(msgId);


        strBuf.append(",");
        strBuf.append(serverMsgId);
        strBuf.append(",");
        strBuf.append(encodeCodeList("AF:AG:AH:AI:AJ:AK:AL:AM:BT"));

		StringBuffer strBufWithMac = insertMac(strBuf);
      	return strBufWithMac.toString();
    }

    /**
     * Turns "c1:c2" into "c1<value>,c2<value>", with each value read through lookupValue and no
     * separator between a code and its value. For example, "AF:BT" gives "AF" plus its value, a
     * comma, then "BT" plus its value.
     */
    public synchronized  String encodeCodeList(String codeList)
    {   StringBuffer result = new StringBuffer();

        Vector v = CompactNavFormat.splitString(codeList, ':');


        for(int i=0; i< v.size();i++)
        {
            if(i > 0) result.append(",");
            result.append((String)v.elementAt(i));
            result.append(lookupValue((String)v.elementAt(i)));

        }
        return result.toString();

    }


    /**
     * Every outgoing value is read through Params.getFromServer, the read-side counterpart of
     * setFromServer used when storing.
     */
    public String lookupValue( String code)
    {
        return Params.getFromServer(code);

    }



    private static final String TAG = "ComProtocol";

    private static ComProtocol instance = null;

    /**
     * Static, so the heartbeat timer belongs to the class rather than to the instance.
     */
    private static Timer heartbeatTimer;
    
    /**
     * Number of failure reports sent in the current window; read and reset by sendFailure.
     */
    private int dailyMessageCount = 0 ;
    
 	/**
 	 * Set when the instance is created, so the first 24-hour failure window starts then.
 	 */
 	private long dailyWindowStart = TimeUtils.getServerDate().getTime();
 	
 	/**
 	 * Values and flags held by storeConfig during a set command until all other codes are stored.
 	 */
 	private String geValue = "";
    
 	private boolean  geSet = false;
 	
 	private String gcValue = "";
 	
 	private boolean gcSet = false;

 	private String ggValue = "";
 	
 	private boolean ggSet = false;
 	
 	private boolean gsSet = false;

    /**
     * In-memory copy of the last accepted id, also written to "YG". The accept check itself reads
     * "YG".
     */
    private int lastServerMsgId = -1;
 	

    /**
     * Row order is the event index used by the flag check, the per-index Params keys and the "gh"
     * digit position. Guard times of "0" make the guard check pass on every call.
     */
    private String[][] eventTable ={ {"ini","0","0","0:1","",""},		//sch_index 0
    							   {"triD","0","0","1","",""},		//sch_index 1
    							   {"triA","0","0","1","",""},		//sch_index 2
    							   {"trit","0","0","1","",""},		//sch_index 3
    							   {"cpd","0","0","1","",""},		//sch_index 4
    							   {"hbt","0","0","1","",""},		//sch_index 5
    							   {"mas","0","0","1","",""},		//sch_index 6
    							   {"syn","0","0","1","",""}		//sch_index 7
    							   };

    /**
     * Row order is the alert index used by isFlagSet and the "gi" digit position. The alert's
     * Params key is chosen by the code in column 0.
     */
    private String[][] alertTable = {{"sab","0","0","1","",""}	,
				   		   		   {"cpn","0","0","1","",""}	,
				   		   		   {"spd","0","0","1","",""}	,
				   		   		   {"zin","0","0","1","",""}	,
				   		   		   {"zou","0","0","1","",""}	,
				   		   		   {"vin","0","0","1","",""}
				   		   		   };

}
