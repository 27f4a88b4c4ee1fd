/*
 * Frame that shows a note's text in an editable or read-only text area with Save, Revert and
 * Delete buttons. Text changes are compared with the text at opening to enable Save and Revert;
 * Save passes changed text to Note.setText and Delete calls Note.deleteNote, so the note's
 * listeners do the real work. create builds the window and relabels the buttons with the Manager's
 * localised strings.
 */
package com.quamefen.interparts.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The little window for reading/writing a note.
 */
public class NoteWindow extends Frame implements WindowListener, TextListener, ActionListener
{
  private TextArea textArea = new TextArea(10, 40);
  private String initialText;
  
  private Note note;
  
  private BButton saveBtn;
  private BButton revertBtn;
  private BButton deleteBtn;
  
  private Panel buttonPanel;

  /**
   * Creates a note window
   * @param note Note to display
   * @param editable If true, note can be edited
   */

  public NoteWindow(Note note, boolean editable)
  {
  	// super must come first, so the null check for the title is done inline here before note is
  	// replaced below.
  	super(note != null ? note.getTitle() : null);
  
    setFont(new Font("SansSerif", Font.PLAIN, 12));

		// A null note is replaced by an empty Note with no listeners, so Save and Delete then
		// change only that local object.
		if (note == null) note = new Note(null, null, null, null);
  	this.note = note;

	  Toolkit t = Toolkit.getDefaultToolkit();

		int width = 200;
		int height = 200;
	  // Centres a 200 x 200 window; on a 1024 x 768 screen the corner is at (412, 284). The label
	  // setters called by create pack the frame afterwards and resize it.
	  setBounds((t.getScreenSize().width - width) / 2, (t.getScreenSize().height - height) / 2, width, height);
    
  	setLayout(new BorderLayout());
  	
  	/* TEXT AREA */
  	initialText = note.getText();
  	// Empty string so textValueChanged can call equals on it.
  	if (initialText == null) initialText = "";
  	textArea.setText(initialText);
    textArea.setEditable(editable);
    
    textArea.setBackground(new Color(255, 255, 0x99));
    textArea.addTextListener(this);    
    
  	add(textArea, BorderLayout.CENTER);
  	
  	buttonPanel = new Panel();
  	
  	/* SAVE BUTTON */
    saveBtn = new BButton("Save");
    saveBtn.addActionListener(this);
    // Save and Revert start disabled and are enabled only while the text differs from initialText.
    saveBtn.setEnabled(false);
    buttonPanel.add(saveBtn);
    
    /* REVERT BUTTON */
  	revertBtn = new BButton("Revert");
    revertBtn.addActionListener(this);
    revertBtn.setEnabled(false);
  	buttonPanel.add(revertBtn);
  	
		/*DELETE BUTTON*/
    deleteBtn = new BButton("Delete");
  	deleteBtn.addActionListener(this);
    buttonPanel.add(deleteBtn);
  
  	add(buttonPanel, BorderLayout.SOUTH);
  	
  	addWindowListener(this);
    
    setVisible(true);
  }


  /**
   * Sets labels of revert button to the specified text and relayout
   */
  public void setRevertBtnText(String text)
  {
    revertBtn.setLabel(text);
    revertBtn.invalidate();
    // Lays out the panel again for the new label width, and pack resizes the frame to fit.
    buttonPanel.doLayout();
    pack();
  }


  /**
   * Sets labels of save button to the specified text and relayout
   */
  public void setSaveBtnText(String text)
  {
    saveBtn.setLabel(text);
    saveBtn.invalidate();
    buttonPanel.doLayout();
    pack();
  }


  /**
   * Sets labels of delete button to the specified text and relayout
   */
  public void setDeleteBtnText(String text)
  {
    deleteBtn.setLabel(text);
    deleteBtn.invalidate();
    buttonPanel.doLayout();
    pack();
  }


 	public void windowOpened(WindowEvent e) { }
  public void windowClosed(WindowEvent e) { }
  public void windowIconified(WindowEvent e) { }
  public void windowDeiconified(WindowEvent e) { }
  public void windowActivated(WindowEvent e) { }
  public void windowDeactivated(WindowEvent e) { }
  /**
   * Closing the window disposes it, whereas the buttons only hide it.
   */
  public void windowClosing(WindowEvent e) { dispose(); }
  
  public static NoteWindow create(Note note, boolean editable, Manager manager) {
    
    NoteWindow nw = new NoteWindow(note, editable);
    nw.setRevertBtnText(manager.getLocalisedString("Global.revertBtn"));
    nw.setSaveBtnText(manager.getLocalisedString("Global.saveBtn"));
    nw.setDeleteBtnText(manager.getLocalisedString("Global.deleteBtn"));
    
    return nw;
  }
  
  public void textValueChanged(TextEvent e)
  {
    // Typing back to the original text disables both buttons again.
    if (!(initialText.equals(textArea.getText())))
    {
      saveBtn.setEnabled(true);
      revertBtn.setEnabled(true);
    }
    else
    {
      saveBtn.setEnabled(false);
      revertBtn.setEnabled(false);
    }
    textArea.requestFocus();
  }
  
  public void actionPerformed(ActionEvent e)
  {
   	if (e.getSource() == revertBtn)
    {
    	// Restores the opening text; the note is not touched.
    	textArea.setText(initialText);
    }
    else
    {
    	if (e.getSource() == saveBtn)
    	{
      	String newText = textArea.getText();
      	// Saving unchanged text fires no event; the window hides either way.
      	if (!newText.equals(initialText))
				{
	        note.setText(newText);
	      }
	      setVisible(false);
      }
      else if (e.getSource() == deleteBtn)
      {
    		note.deleteNote();
      	setVisible(false);
      }
    }
  }
}
