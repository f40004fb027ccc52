package com.miredor.fortigate;

import java.awt.Dimension;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/** The listener of syslog.
 * 
 */
public final class SyslogListener
extends Observable
implements Runnable{
	
	/** The port of the syslog.*/
	int syslogPort;
	
	/** The settings.*/
	Hashtable settings;
	
	/** The i18n message bundle.*/
	ResourceBundle messages;
	
	/** The logger.*/
	Logger logger;
	
	/** The syslog UDP socket.*/
	DatagramSocket socket;
	
	/** Whether the UDP socket is in bound state.*/
	boolean bound;
	
	/** Whether the syslog listener is listenning.*/
	boolean running;

	/** Constructor of the syslog listener.
	 * @param settings The settings.
	 */
	public SyslogListener(final Hashtable settings){
		// LicenseVerifier.verifyCertificate() runs before any setting is read or the socket is
		// bound.
		super();
		LicenseVerifier.verifyCertificate();
		this.settings = settings;
		this.logger = Logger.getLogger("FortigateEngine");
		this.logger.addAppender((FileAppender)this.settings.get("logger"));
		this.messages = (ResourceBundle)this.settings.get("i18n");
		int debugLevel =((Integer)this.settings.get("debug")).intValue();
		// The socket must be bound before the wait dialog opens, because DialogCloser reads its
		// first packet from this socket.
		this.bindSocket();
		// The dialog is modal, so the constructor does not return until the first datagram arrives
		// and DialogCloser disposes it.
		if((Boolean)this.settings.get("waitsyslog")){
			this.showWaitDialog();
		}		
	}
	
	/** Bind the UDP socket to the syslog port.
	 * 
	 */
	private void bindSocket(){
		this.syslogPort = ((Integer)this.settings.get("syslog")).intValue();
		try{
			this.socket = new DatagramSocket(this.syslogPort);
			this.bound = true;
		}
		catch(SocketException e){
			this.logger.error("Unable to bind to port " + this.syslogPort);
			this.bound = false;
		}		
	}
	
	/** Release the UDP socket.
	 * 
	 */
	private void closeSocket(){
		this.socket.close();
	}
	
	/** Restart the syslog listenning.
	 * 
	 */
	public final void restart(){
		// The port is read again from the "syslog" setting, so a changed port takes effect on
		// restart.
		this.closeSocket();
		this.bindSocket();
		this.running = true;
	}
	
	/** Show a dialog prompt user to send syslog messages.
	 * 
	 */
	private void showWaitDialog(){
		JFrame rootUI = (JFrame)this.settings.get("rootUI");
		JDialog dialog = new JDialog(rootUI, this.messages.getString("UI1400"),true);
		// The closer starts before setVisible(true) blocks. The packet it reads is consumed and
		// never reaches the observers.
		DialogCloser closer = new DialogCloser(dialog, this.socket);
		closer.start();
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300,150));
		JLabel alert = new JLabel(this.messages.getString("UI1401"));
		alert.setPreferredSize(new Dimension(260,50));
		alert.setHorizontalAlignment(JLabel.CENTER);
		JProgressBar progressor = new JProgressBar();
		progressor.setPreferredSize(new Dimension(260,30));
		progressor.setIndeterminate(true);
		panel.add(alert);
		panel.add(progressor);
		dialog.getContentPane().add(panel);
		dialog.setSize(300,200);
		dialog.setVisible(true);
	}
	
	/** The Runnable routine.
	 * 
	 */
	public final void run(){
		this.running = true;
		// One 1024-byte buffer is reused for every datagram. Longer datagrams are truncated, and
		// getLength() gives only the last packet's length.
		byte[] data = new byte[1024];
		DatagramPacket packet = new DatagramPacket(data,data.length);
		Character doubleQuote = new Character('"');
		Pattern pattern = Pattern.compile("<(\\d+)>(.+)");
		Pattern subPattern = Pattern.compile("(.+)=(.+)");
		Pattern secondSubPattern = Pattern.compile("(.+)=\"(.+)\"");
		Matcher matcher;
		Matcher subMatcher;
		Matcher nextSubMatcher;
		Hashtable logEntry;
		Vector entries;
		int index = 0, nextIndex = 0;
		while(this.running){
			try{
				this.socket.receive(packet);
			}
			catch(IOException e){
				this.logger.error("Receieve syslog packet error!");
				// The packet holds no new datagram, for example while restart() swaps the socket.
				continue;
			}
			String rawLog = new String(packet.getData(),0,packet.getLength());
			logEntry = new Hashtable();
			matcher = pattern.matcher(rawLog);
			// A message without a leading "<digits>" still notifies observers, with an empty
			// table.
			if(matcher.matches()){
				String syslogPriority = matcher.group(1);
				// The trailing space ends the last token like every other one.
				String syslogContent = matcher.group(2) + " ";
				logEntry.put("pri", syslogPriority);
				index = 0;
				// Tokens end at whitespace. index moves only when a token matches, so an unmatched
				// token is joined to the following text on the next try.
				for(int i = 0; i < syslogContent.length(); i++){
					if(Character.isWhitespace(syslogContent.charAt(i))){
						if(syslogContent.substring(index, i).indexOf("\"")==(-1)){
							subMatcher = subPattern.matcher(syslogContent.substring(index, i));
							if(subMatcher.matches()){
								// Both groups are greedy, so the key runs to the last '='. For
								// example, "a=b=c" stores key "a=b" with value "c".
								logEntry.put(subMatcher.group(1), subMatcher.group(2));
								index = i + 1;
							}
						}
						else{
							subMatcher = secondSubPattern.matcher(syslogContent.substring(index, i));
							if(subMatcher.matches()){
								// The surrounding quotes are removed. For example, msg="up" stores
								// key msg with value up.
								logEntry.put(subMatcher.group(1), subMatcher.group(2));
								index = i + 1;
							}
							else{
								/* The quoted value contains whitespace: advance to the closing quote.
								 */
								nextIndex = i;
								while(true){
									// The scan stops at the closing quote, or at the
									// second-to-last character if no quote follows. For msg="link
									// down", it starts at the space and stops on the final quote.
									if(nextIndex >= syslogContent.length() - 1 || new Character(syslogContent.charAt(nextIndex)).compareTo(doubleQuote)==0){
										break;
									}
									else{
										nextIndex++;
									}
								}
								// i moves onto the whitespace after the closing quote, and the loop
								// increment past it, so the next key starts without a space.
								i = nextIndex + 1;
								nextSubMatcher = secondSubPattern.matcher(syslogContent.substring(index, nextIndex + 1));
								if(nextSubMatcher.matches()){
									logEntry.put(nextSubMatcher.group(1), nextSubMatcher.group(2));
									index = i + 1;
								}
							}
						}
					}
				}
			}
			// Observers receive [sender IP string, table of "pri" plus key/value pairs].
			entries = new Vector();
			entries.add(packet.getAddress().getHostAddress());
			entries.add(logEntry);
			this.setChanged();
			this.notifyObservers(entries);
		}
	}
}
