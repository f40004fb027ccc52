package com.miredor.fortigate;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.swing.JDialog;

/** The thread to close the jdialog showing the "please send syslog" info.
 * 
 */
public final class DialogCloser
extends Thread{
	/** The jdialog showing the "please send syslog" info.*/
	JDialog dialog;
	
	/** The syslog udp socket.*/
	DatagramSocket socket;
	
	/** Constructor.
	 * @param dialog The jdialog showing the "please send syslog" info.
	 * @param socket The syslog udp socket.
	 */
	public DialogCloser(JDialog dialog,DatagramSocket socket){
		super();
		this.dialog = dialog;
		this.socket = socket;
	}
	
	/** The runnable routines to listen to the socket. Once the first syslog packet arrives, close the dialog.
	 * 
	 */
	public final void run(){
		boolean flag = true;
		byte[] data = new byte[1024];
		DatagramPacket packet = new DatagramPacket(data,data.length);
		// Failed receives are ignored and retried. Only one successful datagram ends the loop.
		while(flag){
			try{
				this.socket.receive(packet);
				flag = false;
			}
			catch(IOException e){
			}			
		}
		// Disposing the modal dialog unblocks SyslogListener.showWaitDialog.
		this.dialog.dispose();
	}
}
