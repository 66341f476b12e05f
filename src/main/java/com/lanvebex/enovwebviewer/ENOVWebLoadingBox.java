package com.lanvebex.enovwebviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

/*
	Modal loading box showing the 3DS image and a localized label.
*/
public class ENOVWebLoadingBox implements Runnable
{

	public static class ENOVWebLoadingImage extends Container
	{
		public ENOVWebLoadingImage(ENOVWebLoadingBox i_loadingBox, Image i_img, String i_label)
		{
			loadingBox = i_loadingBox;
			img = i_img;
			label = i_label;
		}

		public void paint(Graphics g)
		{
			// No 3DS image, nothing to draw
			if (img == null)
				return;

			// Draw only the background first
			Dimension d = getPreferredSize();
			g.setColor(Color.white);
			g.fillRect(0 , 0 , (int) d.getWidth() , (int) d.getHeight());

			// Draw the 3DS picture
			int w = img.getWidth(this);
			int h = img.getHeight(this);
			g.drawImage(img , (int) ((d.getWidth() - w) / 2) , (int) ((d.getHeight() - h) / 2) , this);

			// Draw the "loading in progress..." or its equivalent.
			Font f = this.getFont();
			if (f == null)
				return;
			FontMetrics fm = g.getFontMetrics(f);
			int lw = fm.stringWidth(label);
			g.setColor(Color.black);
			g.drawString(label , (int) ((d.getWidth() - lw) / 2) , (int) (d.getHeight() - 20));
		}

		public Dimension getPreferredSize()
		{
			int width  = 10;
			int height = 10;

			Graphics g = this.getGraphics();
			if( g != null )
			{
				Font f = this.getFont();
				if( f != null )
				{
					FontMetrics fm = g.getFontMetrics(f);
					width = fm.stringWidth(label);
					height = fm.getHeight();
				}
			}

			if (img != null)
			{
				int w = img.getWidth(this);
				if (width < w)
					width = w;
				int h = img.getHeight(this);
				if (height < h)
					height = h;
			}

			return (new Dimension(width , height));
		}

		// Fields

		private Image img;
		private String label;

		private final ENOVWebLoadingBox loadingBox;

	}

	// This static method is to display the loading box
	public static void show()
	{
		synchronized (lock)
		{
			if (loadingBox == null)
				return; // setParentFrame has not been called yet

			loadingBox.count++;

			if (loadingBox.count == 1)
			{
				loadingBox.showThread = new Thread(loadingBox);
				loadingBox.showThread.start();
			}
		}
	}

	// This static method is to hide the loading box
	public static void hide()
	{
		synchronized (lock)
		{
			if (loadingBox == null)
				return; // setParentFrame has not been called yet

			loadingBox.count--;

			if (loadingBox.count == 0)
			{
				while (loadingBox.showThread.isAlive())
				{
					loadingBox.loadingDlg.hide();
					try
					{
						loadingBox.showThread.join(500);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	// This static method is to force display hiding of the loading box.
	// Should be use when a pb occurs and you need to ensure that the loading box is hidden.
	public static void forceHide()
	{
		synchronized (lock)
		{
			if (loadingBox == null)
				return; // setParentFrame has not been called yet

			if (loadingBox.count > 0)
			{
				loadingBox.count = 0;

				while (loadingBox.showThread.isAlive())
				{
					loadingBox.loadingDlg.hide();
					try
					{
						loadingBox.showThread.join(500);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	// This static method is to set the parentFrame
	public static void setParentFrame(Frame i_parentFrame)
	{
		synchronized (lock)
		{
			loadingBox = new ENOVWebLoadingBox(i_parentFrame); // Need to be call to create an instance and display a loading box
		}
	}

	// Displays the loading box
	public void run()
	{
		Point pos = loadingBox.parentFrame.getLocationOnScreen();
		Dimension d1 = loadingBox.parentFrame.getSize();
		Dimension d2 = loadingBox.loadingDlg.getSize();

		loadingBox.loadingDlg.setLocation(pos.x + ((d1.width - d2.width) / 2) , pos.y + ((d1.height - d2.height) / 2));

		loadingBox.loadingDlg.show();
	}

	// Private: the single instance is created through setParentFrame
	private ENOVWebLoadingBox(Frame i_parentFrame)
	{
		// Initialize parameters
		parentFrame = i_parentFrame;
		loadingDlg = new Dialog(parentFrame); // Modal dialog
		loadingDlg.setModal(true);
		tracker = new MediaTracker(loadingDlg);
		count = 0;

		// Check language
		String lang = System.getProperty("user.language");
		if ("fr".equals(lang))
			label = "Chargement en cours...";
		else if ("de".equals(lang))
			label = "Laden...";
		else if ("it".equals(lang))
			label = "Caricamento in corso...";
		else
			try
			{
				if ("ja".equals(lang))
				{
					// Japanese
					byte jap[] = { (byte) 0xDB , (byte) 0xB0 , (byte) 0xC4 , (byte) 0xDE , (byte) 0x8F , (byte) 0x88 , (byte) 0x97 , (byte) 0x9D , (byte) 0x92 , (byte) 0x86 };
					label = new String(jap , 0 , jap.length , "SJIS");
				}
				else if ("ko".equals(lang))
				{
					// korean
					byte kor[] = { (byte) 0xB7 , (byte) 0xCE , (byte) 0xB5 , (byte) 0xE5 , (byte) 0x20 , (byte) 0xC1 , (byte) 0xF8 , (byte) 0xC7 , (byte) 0xE0 , (byte) 0x20 , (byte) 0xC1 , (byte) 0xDF , (byte) 0x2E , (byte) 0x2E , (byte) 0x2E };
					label = new String(kor , 0 , kor.length , "EUC-KR");
				}
				else if ("zh".equals(lang))
				{
					// chinese
					byte chi[] = { (byte) 0xD5 , (byte) 0xFD , (byte) 0xD4 , (byte) 0xDA , (byte) 0xD4 , (byte) 0xD8 , (byte) 0xC8 , (byte) 0xEB , (byte) 0x2E , (byte) 0x2E , (byte) 0x2E };
					label = new String(chi , 0 , chi.length , "EUC-CN");
				}
				else
					label = "Loading in progress...";
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				label = "Loading in progress...";  // default to english if a techinical pb occurs..
			}

		// Other data like the 3DS Image
		try (InputStream inputStream = ENOVWebLoadingBox.class.getResourceAsStream("/resources/graphic/icons/3DS.gif")) // 3DS image
		{

			if (inputStream != null)
			{
				// read to its end: available() need not give the size of the image
				byte[] imageData = inputStream.readAllBytes();

				if (imageData.length > 0)
				{
					img3DS = Toolkit.getDefaultToolkit().createImage(imageData);
					tracker.addImage(img3DS , 0);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			tracker.waitForID(0);
		} 
		catch(Exception e)
		{ 
			System.out.println("ENOVWebLoadingBox Error on waitForID(0)");
			return; 
		}

		// Undecorate the dialog if supported by the JVM
		try
		{
			Method m = loadingDlg.getClass().getMethod("setUndecorated" , new Class[] { Boolean.TYPE } );
			if (m != null)
				m.invoke(loadingDlg , new Object[] { Boolean.TRUE } );
		}
		catch (Exception e)
		{
			System.out.println("Undecorating awt dialog is not supported by current JVM");
		}

		// Initialize
		loadingDlg.setLayout(new BorderLayout());
		loadingDlg.add(BorderLayout.NORTH , new ENOVWebLoadingImage(this , img3DS , label));
		loadingDlg.pack();
	}

	// Fields

	private static Object lock = new Object(); // This object is used to synchronize shared data and methods accesses
	private static ENOVWebLoadingBox loadingBox = null;

	private Frame parentFrame = null;
	private Dialog loadingDlg = null;
	private MediaTracker tracker;
	private Image img3DS;
	private String label;
	private int count; // Used to know if this loading box is displayed, 0 == no
	private Thread showThread = null;

}
