/*
 * Canvas that joins the texts the LanguageData entries hold for one locale into newline-separated
 * content, wraps it into lines that fit the component width, and paints them top to bottom.
 * setLocale rebuilds the content and visibility, while setFont and setSize rerun calcContentLines
 * so contentLines follows the current width. getPreferredSize derives its height from the line
 * count.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.LanguageData;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

/** Displays simple text in multiple lines
 */
public class Multiline extends Canvas
{
	/**
	 * Elements are cast to LanguageData in setLocale; entries that fail the cast or the lookup are
	 * skipped.
	 */
	private Vector i18nData=null;

	private String content = "";
	/**
	 * Starts as one empty line, and calcContentLines leaves it unchanged when content is empty, so
	 * paint always has an array to walk.
	 */
	private String[] contentLines = { "" };
	
	private Font font = new Font("Arial", Font.PLAIN, 10);
	FontMetrics fm = getFontMetrics(font);
	private int multilineWidth;
	/**
	 * Pixel gap above each line and around the block in getPreferredSize, doubled as the left
	 * margin in paint.
	 */
	private int inset = 2;

	public void setFont(Font f)
	{
		super.setFont(f);
		font = f;
		fm = getFontMetrics(font);
		calcContentLines();
	}
	
	public void setSize(int w, int h)
	{
	    super.setSize(w,h);
	    multilineWidth=w;
	    calcContentLines();
	}

	public Dimension getPreferredSize()
	{
		// Example: three lines at a 10-point font give 3 * (10 + 2) + 2 * 2 = 40 pixels of height.
		return new Dimension(multilineWidth, contentLines.length * (font.getSize() + inset) + 2 * inset);
	}

	public Multiline(Vector data, String locale, boolean showPreview)
	{
		this.i18nData = data;
		setLocale(locale, showPreview);
		// Runs calcContentLines again through setFont; setLocale above needs i18nData to be
		// non-null.
		setFont(font);
	}
	
	public void setLocale(String locale, boolean showPreview){
        content = "";
        
        // Get data for specified language out of data structure
        for(int i=0;i<i18nData.size();i++){
            try{
                String tmpStr=(String)((LanguageData)i18nData.elementAt(i)).getUserObject(locale);
               
                // Empty or missing translations add nothing, so content is empty only when no
                // entry has text; each kept text ends with a newline, so the single-line shortcut
                // in calcContentLines never applies to text set here.
                if(tmpStr!=null && !tmpStr.equals(""))
                    content+=tmpStr+"\n";
                
                
            }catch(Exception e){
                continue;
            }
        }
      
        if (content.equals("")){
            // Hide
            setVisible(false);
        }else{
            // Calc new size
            calcContentLines();
            // With content present the caller's flag decides visibility; with none the component
            // is hidden regardless of showPreview.
            setVisible(showPreview);
        }
	}

    /**
     * Adjusts visibility of the component.
     * 
     * @param nuState Flag indicating whether component should be
     *                visible:  True = visible, False = invisible
     */
    public void adjustVisibility(boolean nuState){
        // Show component only if there is content and it should be shown
        boolean val=false;
        // Same rule as setLocale: visible only when asked for and content is non-empty.
        if(nuState){
            if(!content.equals(""))
                val=true;
        }
        
        setVisible(val);
        
        return;
    }
    
	/**
	 * Skips the background clear done by the default update and paints straight over.
	 */
	public void update(Graphics g){paint(g);}
	        
	public void paint(Graphics screen)
	{
		int i = 0;
		// The first baseline sits at font size plus inset, and each following line moves down by
		// the same amount, matching getPreferredSize.
		for(int y = font.getSize() + inset; i < contentLines.length; i++, y = y + font.getSize() + inset)
			screen.drawString(contentLines[i], inset * 2, y);
	}

	private void calcContentLines()
	{
		if (content.equals("")) {return;}

		Vector vec = new Vector();
		String tmpStr = "";
		int tmpCurrentSize = 0;
		// keep track of position of last space char
		int lastSpace = -1;

		// get initial width from the component size
		multilineWidth = getSize().width;
		// Before layout the width is 0, so 150 pixels is used.
		if (multilineWidth<=0) multilineWidth=150;

		if (fm.stringWidth(content) <= multilineWidth && content.indexOf("\n") < 0) 
		{
			String[] lines = new String[1];
			lines[0] = content;
			contentLines = lines;
			return;
		}
			
		for (int j = 0; j < content.length(); j++)
		{
			int k = j + 1;
			tmpCurrentSize = fm.stringWidth(tmpStr);
			
			if (content.substring(j, j + 1).equals(" ")) {
			    lastSpace = j;
			}
			// A character is appended while the line plus it stays narrower than the width minus
			// one "W" as a margin, it is not a newline, not the last character, and no space has
			// been seen on this line yet.
			if ((tmpCurrentSize + fm.stringWidth(content.substring(j, j + 1)) < multilineWidth - fm.stringWidth("W")) && !content.substring(j, j + 1).equals("\n") && k != content.length() && lastSpace == -1)
				tmpStr += content.substring(j, j + 1);
			else {
			    if ((tmpCurrentSize + fm.stringWidth(content.substring(j, j + 1)) < multilineWidth - fm.stringWidth("W")) && !content.substring(j, j + 1).equals("\n") && k != content.length() && lastSpace != -1) {
			        tmpStr += content.substring(j, j + 1);
			    }
			    // perform "word line-breaking" as usual
			    if ((tmpCurrentSize + fm.stringWidth(content.substring(j, j + 1)) >= multilineWidth - fm.stringWidth("W")) && !content.substring(j, j + 1).equals("\n") && k != content.length() && lastSpace != -1) {
			        // The line filled up after a space: the partial word after the last space is
			        // given back by moving j back by its length, so it is read again on the next
			        // line; with tmpStr "the quic", tmp is " quic" and j moves back 5.
			        int lIOSpace = tmpStr.lastIndexOf(" ");
			        if(lIOSpace != -1) {
				        String tmp = tmpStr.substring(lIOSpace, tmpStr.length());
				        j -= tmp.length();
				        tmpStr = tmpStr.substring(0, lIOSpace);
				        vec.addElement(tmpStr.trim());
				        tmpStr = "";
				        lastSpace = -1;
			        } else {
				        vec.addElement(tmpStr.trim());
				        tmpStr = "";
				        lastSpace = -1;
			        }
			    }
			    else {
			        // A newline or the final character closes the current line; the final
			        // character itself is appended first.
			        if (content.substring(j, j + 1).equals("\n") || k == content.length())
			        {
			            if (!content.substring(j, j + 1).equals("\n"))
			                tmpStr += content.substring(j, content.length());
			            vec.addElement(tmpStr.trim());
			            tmpStr = "";
			            
			            lastSpace = -1;
			        }
			    	// break a too long word only if it has started at the beginning of the line
			        if ((tmpCurrentSize + fm.stringWidth(content.substring(j, j + 1)) >= multilineWidth - fm.stringWidth("W")) && lastSpace == -1) {
				        if (tmpCurrentSize > 0) {
				            vec.addElement(tmpStr.trim());
				            tmpStr = "";
				            j--;
				        } else if (!content.substring(j, j + 1).equals("\n") && k != content.length()) {
				            tmpStr += content.substring(j, j + 1);
				        }
				        
				        lastSpace = -1;
			        }
			    }
			}
		}
		
		String[] lines = new String[vec.size()];
		for (int i = 0; i < vec.size(); i++) {lines[i] = (String)vec.elementAt(i);}
		contentLines = lines;
	}
}
