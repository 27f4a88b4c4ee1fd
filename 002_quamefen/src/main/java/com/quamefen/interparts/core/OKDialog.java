/*
 * Frame that shows one message label above one button that hides the frame. The two shorter
 * constructors fill in an "OK" label, a 12-point SansSerif font and a 300 x 100 size, and the
 * frame opens as soon as it is built.
 */
package com.quamefen.interparts.core;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Simple generic dialog with one User Interface element (default OK) that closes
 * the window
 */
public class OKDialog extends Frame
{
  public OKDialog(String title, String message)
  {
    this(title, message, "OK");
  }
  
  public OKDialog(String title, String message, String buttonText)
  {
    this(title, message, buttonText,
        new Font("SansSerif", Font.PLAIN, 12),
        300, 100);
  }
  
  public OKDialog(String title, String message, String buttonText, Font f, 
      int width, int height)
  {
    super(title);
  
    setFont(f);
    
    setLayout(new BorderLayout());
    
    /* Dialog position and size */
    Toolkit t = Toolkit.getDefaultToolkit();
		// Centres using the given size; pack below then resizes to the preferred size while the
		// corner stays put.
		setBounds((t.getScreenSize().width - width) / 2, (t.getScreenSize().height - height) / 2, width, height);

		/* Message */
	  Panel labelPanel = new Panel();
	  labelPanel.add(new Label(message));
	  add(labelPanel, BorderLayout.NORTH);
    
    /* UI-Element (Button) */
    Panel buttonPanel = new Panel();
  	BButton okBtn = new BButton(buttonText);
  	okBtn.addActionListener(new ActionListener(){
  	    public void actionPerformed(ActionEvent e){
  	        // Hides rather than disposes, so the frame can be shown again.
  	        setVisible(false);
  	    }  
  	});
    
    
    buttonPanel.add(okBtn);
    add(buttonPanel, BorderLayout.SOUTH);
    
    pack();
    setVisible(true);
  }
}
