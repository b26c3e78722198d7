/*
 * Builds and immediately shows an alert dialog. Every shorter overload funnels into the
 * six-argument one, which defaults to an empty title, no NO button and a cancelable dialog.
 */
package com.sysabex.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialogUtils
{
	
	public static void showAlertDialog(Context context, String message, Runnable okClick)
	{
		showAlertDialog(context, message, okClick, true);
	} 

	public static void showAlertDialog(Context context, String message, Runnable okClick, boolean cancelabel)
	{
		// The null noClick leaves the NO button out.
		showAlertDialog(context, "", message, okClick, null, cancelabel);
	} 
	
	public static void showAlertDialog(Context context, String title, String message, Runnable okClick, Runnable noClick)
	{
		showAlertDialog(context, title, message, okClick, noClick, true);
	}
	
	public static void showAlertDialog(Context context, String title, String message, final Runnable okClick, final Runnable noClick, boolean isCancelable)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setMessage(message)				
			.setTitle(title)			
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The dialog is dismissed before the callback runs; a null okClick just closes
					// it.
					dialog.dismiss();
					
					if(okClick != null)
					{
						okClick.run();
					}
				}
			});
		
		if(noClick != null)
		{
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					noClick.run();
				}
			});
		}
		
		// When cancelable, the back key closes the dialog without running either callback.
		builder.setCancelable(isCancelable);
		builder.show();
	}
}
