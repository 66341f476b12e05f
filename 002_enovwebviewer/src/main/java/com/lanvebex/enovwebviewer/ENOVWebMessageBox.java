package com.lanvebex.enovwebviewer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/*
	This class displays in a modal box a given message
*/
public class ENOVWebMessageBox implements WindowListener, ActionListener
{

	// Keeps the owning viewer
	public ENOVWebMessageBox(ENOVWebBaseViewer i_baseViewer)
	{
		baseViewer = i_baseViewer;
	}

	// Displays the message box
	public void display(String i_title, String i_message)
	{
		// This frame is never shown. It only owns the dialog and is disposed on close.
		frame = new Frame(); // Just to ensure MessageBox is displayed on top

		// Open a modal dialog box, with just a label and an 'Ok' button
		dlg = new Dialog(frame , i_title , true);
		dlg.setResizable(false);
		dlg.setLayout(new BorderLayout());
		dlg.add(BorderLayout.NORTH , new Label(i_message));
		btn = new Button("OK");
		btn.addActionListener(this);
		dlg.add(BorderLayout.SOUTH, btn);
		dlg.pack();
		dlg.addWindowListener(this);
		// The dialog is modal, so this call blocks until OK or the window's close control hides
		// it.
		dlg.show();
	}

	// When windows closed
	public void windowClosing( WindowEvent e )
	{
		// Close the dialog box
		if( dlg != null )
		{
			// Hiding ends the modal show so display returns. The listener is removed before
			// dispose so no later window events reach this object.
			dlg.hide();
			dlg.removeWindowListener( this );
			dlg.dispose();
			// Nulling each field turns a repeated close into a no-op, and the next display builds
			// fresh components.
			dlg = null;
		}
		
		// Release the button
		if( btn != null )
		{
			btn.removeActionListener( this );
			btn = null;
		}
		
		// Dispose the frame
		if( frame != null )
		{
			frame.dispose();
			frame = null;
		}
	}
	public void windowOpened( WindowEvent e )
	{
	}
	public void windowClosed( WindowEvent e )
	{
	}
	public void windowIconified( WindowEvent e )
	{
	}
	public void windowDeiconified( WindowEvent e )
	{
    }
	public void windowActivated( WindowEvent e )
	{
	}
	public void windowDeactivated( WindowEvent e )
	{
	}

	// When 'Ok' button is clicked
	public void actionPerformed( ActionEvent e )
	{
		// Close the dialog box
		if( dlg != null )
		{
			// Same teardown as windowClosing; keep both in step.
			dlg.hide();
			dlg.removeWindowListener( this );
			dlg.dispose();
			dlg = null;
		}
		
		// Release the button
		if( btn != null )
		{
			btn.removeActionListener( this );
			btn = null;
		}

		// Dispose the frame
		if( frame != null )
		{
			frame.dispose();
			frame = null;
		}
	}

	// Fields
	private ENOVWebBaseViewer baseViewer;
	private Dialog dlg;
	private Button btn;

	private Frame frame;
}
