/*
 * Base fragment that shows dialogs later rather than at once. Each show method posts a runnable to
 * handler. When it runs, that runnable rechecks the activity and fragment state, builds a
 * DialogHostFragment through createDialogFragment, keeps it in dialogFragment and shows it under
 * the "message_dialog" or "progress_dialog" tag. createDialog turns a dialog type and bundle into
 * the actual Dialog, whose OK button listener sends RESULT_OK and the request code back through
 * this fragment's onActivityResult. dismissDialogs finds dialogs by those two tags and clears
 * dialogFragment when it is one of them.
 */
package com.tordefen.obd;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.obd.util.WeakHandler;
import com.tordefen.obdlibrary.log.AppLogger;

public abstract class BaseDialogFragment extends Fragment {
	/** A message dialog with a single OK button */
	protected static final int DIALOG_MESSAGE_MODAL = 1000; 
	/** A confirm dialog with OK and cancel buttons */ 
	protected static final int DIALOG_MESSAGE_DISMISSABLE = 1001;
	/** An indeterminate progress dialog with a wait message */
	protected static final int DIALOG_PROGRESS = 1002; 

	/**
	 * Set in onCreate; every show and dismiss call posts through it, so they depend on it being
	 * set first.
	 */
	protected WeakHandler handler;
	/**
	 * Most recent dialog built by a show runnable. Each show overwrites it, dismissDialogs sets it
	 * to null when it matches a tagged dialog it dismissed, and onDestroyView checks it.
	 */
	protected DialogFragment dialogFragment;
	protected static int dialogRequestCount = 0;

	/**
	 * Subclasses implement this; UserContractFragment leaves it empty.
	 */
	public abstract void handleMessage(Message inputMessage); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps handler and dialogFragment across a configuration change
		// instead of rebuilding them in a new instance.
		setRetainInstance(true);
		handler = new WeakHandler();
		handler.setTarget(this);
	}
	
	
	public void showMessageDialog(String title, CharSequence msg, int requestCode, Bundle extras){
		// The 50 ms delay means the dialog appears on a later pass of the handler. If by then the
		// activity is gone or finishing, or the fragment is not resumed, the runnable shows
		// nothing and the caller gets no error.
		handler.postDelayed(new ShowMessageDialogRunnable(this, title, msg, extras, requestCode), 50);
		
	}

	public void showConfirmDialog(String title, String msg, String okButtonText, String cancelButtonText, int requestCode, Bundle extras){
		handler.postDelayed(new ShowConfirmDialogRunnable(this, title, msg, extras, okButtonText, cancelButtonText, requestCode), 50);
		
	}
	
	public void showProgressDialog(String title, String msg, boolean cancelable, boolean backCancelable, int requestCode, Bundle extras){
		// cancelable reaches the progress dialog through the bundle key "cancelable", and extras
		// with the same key override it.
		handler.postDelayed(new ShowProgressDialogRunnable(this, title, msg, cancelable, extras, requestCode), 50);
		
	}

	/**
	 * Defaults to no title, the default wait message and not cancelable, unless extras carry those
	 * keys. Posted without delay, so that it runs before the result of the worker that it waits for.
	 */
	public void showWaitDialog(int requestCode, Bundle extras){
		handler.post(new ShowWaitDialogRunnable(this, extras, requestCode));

	}

	/**
	 * Removes dialogs found under the "message_dialog" and "progress_dialog" tags. Does nothing
	 * unless isResumed() is true and getFragmentManager() is non-null.
	 */
	public void dismissDialogs(){
		// Avem nevoie de o referinta la actualul fragment de tip modal dialog.
		// Utilizam Fragment Manageru pentru a ne uita prin toate fragmentele existente daca gaseste ceva cu ce tag ne este de interes (in cazul nostru 'progress_dialog')
		if(isResumed()){
			if(getFragmentManager() != null){
				Fragment prevMessageDialog = getFragmentManager().findFragmentByTag("message_dialog");
				if (prevMessageDialog != null) {
					AppLogger.debug("OBD","found message dialog");
					if(prevMessageDialog instanceof DialogFragment){
						try {
							AppLogger.debug("OBD","removing message dialog");
							((DialogFragment) prevMessageDialog).dismiss();
							// Clearing the field only when it is the same object leaves a
							// different, newer dialog tracked for the check below.
							if(prevMessageDialog == dialogFragment){
								AppLogger.debug("OBD","Removed dialogFragment instance");
					
								dialogFragment = null;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				Fragment prevDialog = getFragmentManager().findFragmentByTag("progress_dialog");
				if (prevDialog != null) {
					AppLogger.debug("OBD","found progress dialog");
					if(prevDialog instanceof DialogFragment){
						try {
							AppLogger.debug("OBD","removing progress dialog");
							((DialogFragment) prevDialog).dismiss();
							if(prevDialog == dialogFragment){
								AppLogger.debug("OBD","Removed dialogFragment instance");
					
								dialogFragment = null;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
	
				// A non-null field here means the tracked dialog was not among those dismissed
				// above, so a DialogDismissRunnable is posted to deal with it later.
				if(dialogFragment != null){
					handler.post(new DialogDismissRunnable(this));
				}else{
					AppLogger.debug("OBD","Dialog fragment is null");
				}
			}
		}

	}
	
	/**
	 * Builds the hosting DialogFragment and reuses the caller's bundle as its arguments, so the
	 * "dialogType" key is written into that bundle. Example: ShowMessageDialogRunnable passes
	 * DIALOG_MESSAGE_MODAL with no "cancelable" key, so the fragment starts non-cancelable.
	 */
	public DialogFragment createDialogFragment(int dialogType, Bundle data, int requestCode){
		DialogHostFragment dialogFragment = new DialogHostFragment();
		// A null bundle becomes an empty one, so putInt and setArguments always get a bundle.
		if(data == null){
			data = new Bundle();
		}
		data.putInt("dialogType", dialogType);
		dialogFragment.setArguments(data);					
		// The target fragment and request code tie the dialog back to this fragment.
		dialogFragment.setTargetFragment(this, requestCode);
		dialogFragment.setRetainInstance(true);
	
		if(data != null){

			// A value under "cancelable" must be a Boolean or the cast throws; an absent key gives
			// null, which falls back to false.
			Boolean cancelable = (Boolean)data.get("cancelable");
			if(cancelable == null){
				cancelable = false;
			}
			dialogFragment.setCancelable(cancelable.booleanValue());
		}
	
		return dialogFragment;
	}
	

	
	/**
	 * Builds the Dialog for one of the three DIALOG_* types and returns null for any other type.
	 * The two message types read data without a null check, so they need a non-null bundle, and
	 * createDialogFragment always supplies one.
	 */
	public Dialog createDialog(int dialogType, Bundle data, int requestCode){
		Dialog dialog = null;
		switch(dialogType){
			case DIALOG_PROGRESS:{
				ProgressDialog progressDialog = new ProgressDialog(getActivity(), 5);
				progressDialog.setIndeterminate(true);
				String waitMsg = getActivity().getApplicationContext().getResources().getString(R.string.default_wait_msg);
				String title = null;
				Boolean cancelable = false;
				DialogInterface.OnCancelListener cancelListener = null;
				// With no bundle, the progress dialog keeps the default wait message and no title,
				// is not cancelable and gets no cancel listener.
				if(data != null){
					String msg = (String)data.getString("message");
					
				
					title =  (String)data.getString("title");
					if(msg == null){
						waitMsg = getActivity().getApplicationContext().getResources().getString(R.string.default_wait_msg);
					}else{
						waitMsg = msg;
					}
					// getBoolean yields false when the key is missing, so an absent value means
					// not cancelable.
					cancelable = (Boolean)data.getBoolean("cancelable");
					if(cancelable == null){
						cancelable = false;
					}
					// The cancel listener gets the same requestCode as the request that opened the
					// dialog.
					cancelListener = new DialogCancelListener(this, requestCode);
					
				}
				if(title != null){
					progressDialog.setTitle(title);
				}

				progressDialog.setCancelable(cancelable);
				progressDialog.setOnCancelListener(cancelListener);
				progressDialog.setMessage(waitMsg);

				dialog = progressDialog;
				
				
				break;
			}case DIALOG_MESSAGE_MODAL:{
					// Single-button message. The layout's cancel button is hidden below, and OK
					// goes to OkClickListener, which reports RESULT_OK for requestCode and
					// dismisses the dialog.
					dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
					View dView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
					dialog.setContentView(dView);

	
	
					// Read as CharSequence to match ShowMessageDialogRunnable, which stores it
					// with putCharSequence.
					CharSequence msg = data.getCharSequence("message");
					String title = (String)data.getString("title");

					// A null title hides the title view entirely rather than leaving an empty
					// line.
					if(title != null){
						TextView titleLbl = (TextView)dView.findViewById(R.id.txtTitle);
						titleLbl.setText(title);
					}else{
						dView.findViewById(R.id.txtTitle).setVisibility(View.GONE);
					}
	
					TextView msgLbl = (TextView)dView.findViewById(R.id.txtMsg);
					
					msgLbl.setText(msg);

					Button cancelBtn = (Button) dView.findViewById(R.id.btCancel);
					cancelBtn.setVisibility(View.GONE);

					Button okBtn = (Button) dView.findViewById(R.id.btOk);
	
					okBtn.setOnClickListener(new OkClickListener(this, data, requestCode, dialog));
	
					
					break;
			}
			// Two-button confirm dialog built from the same layout as the modal message.
			case DIALOG_MESSAGE_DISMISSABLE:{
				
				
					dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					View dView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
					dialog.setContentView(dView);
	
	
					String msg = (String)data.getString("message");
					String title = (String)data.getString("title");


					if(title != null){
						TextView titleLbl = (TextView)dView.findViewById(R.id.txtTitle);
						titleLbl.setText(title);
					}else{
						dView.findViewById(R.id.txtTitle).setVisibility(View.GONE);
					}
			
					TextView msgLbl = (TextView)dView.findViewById(R.id.txtMsg);
					
					msgLbl.setText(msg);
			
					// A null button text leaves the label defined in the layout.
					String okBtnText = (String)data.getString("okButtonText");
					String cancelBtnText = (String)data.getString("cancelButtonText");

					Button okBtn =  (Button) dView.findViewById(R.id.btOk);

					Button cancelBtn =  (Button) dView.findViewById(R.id.btCancel);
					if(okBtnText != null){
						okBtn.setText(okBtnText);
					}
					if(cancelBtnText != null){
						cancelBtn.setText(cancelBtnText);
					}

			
					// The OK button uses CancelClickListener, which reports RESULT_OK with
					// requestCode. The cancel button uses PasscodeDialogClickListener.
					okBtn.setOnClickListener(new CancelClickListener(this, data, requestCode, dialog));
			
					
					cancelBtn.setOnClickListener(new PasscodeDialogClickListener(this, data, requestCode, dialog));
			
					// Not cancelable, so the back key does not close it and the user must use a
					// button.
					dialog.setCancelable(false);

					
					
					break;
			}
		}
		return dialog;

	}

	
	/**
	 * Called when the fragment's page is selected. The pages that load data on show override it.
	 */
	public void onShow() {
	}

	/**
	 * Returns the application singleton cast to CobraOBDServiceApplication; subclasses reach the
	 * controller through it.
	 */
	public CobraOBDServiceApplication getApp(){
		return ((CobraOBDServiceApplication)CobraOBDServiceApplication.getInstance());
	}
	
	@Override
	public void onDestroyView() {
		// For a dialog still showing as the view is destroyed, the dismiss message is cleared, so
		// a later dismiss sends no dismiss message through it.
		if(dialogFragment != null && dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()){
			dialogFragment.getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
