/*
 * Prints a Swing component as a vertical series of page-high strips, started on its own thread so
 * the print dialog does not block the caller. The print method draws the whole component on every
 * page, offset by one page height per page index and shrunk horizontally to fit.
 */
package com.miredor.fortigate;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

public final class ComponentPrinter extends Thread implements Printable{
  JComponent c;
  public ComponentPrinter(JComponent c){this.c =c;}
  public final void run(){
    PrinterJob printJob =PrinterJob.getPrinterJob();
    printJob.setPrintable(this);
    if (printJob.printDialog()){
      try{ printJob.print(); } catch (Exception e){}
    }
  }
  public final int print(Graphics g, PageFormat pageFormat, int pageIndex){
    double w =pageFormat.getImageableWidth(), h =pageFormat.getImageableHeight();
    int cw =c.getWidth(), ch =c.getHeight();

    // ch/h is a double division, so a 1500-pixel-high component on 648-unit pages gives ceil(2.31)
    // = 3 pages, indexes 0 to 2.
    if (pageIndex >=(int)Math.ceil(ch/h)) return Printable.NO_SUCH_PAGE;
    Graphics2D g2 =(Graphics2D)g;
    g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
    g2.translate(0f, -pageIndex*h);
    // Only the width is scaled, e.g. 900 wide into 450 gives 0.5, so the page count above still
    // matches the unscaled height.
    g2.scale(cw >w ?(double)w/cw :1f, 1f);
    RepaintManager rm =RepaintManager.currentManager(c);
    rm.setDoubleBufferingEnabled(false);
    c.paint(g2);
    rm.setDoubleBufferingEnabled(true);
    return Printable.PAGE_EXISTS;
  }
}
