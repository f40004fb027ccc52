/*
 * Stores each parsed firewall log record as rows in a relational database, with the table chosen
 * by the record's type field. An Observable hands update a Vector holding the sender's IP text and
 * a Hashtable of the record's fields. update finds or creates the device row for that IP, then
 * calls one of six log methods. Each log method builds an insert, fills its ? marks through insert
 * and, when enterprise is set, writes a second summary row through consoleConnection. insert reads
 * the shared sql field, so each log method assigns sql immediately before calling it.
 */
package com.miredor.fortigate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Observer that writes parsed Fortigate log events into the database.
 */
public final class FirewallEventDbWriter implements Observer {

   PredefinedCatalog lookup;    // Lookup table mapping log values to their stored codes.
   /**
    * Logger named "DatabaseEngine"; the constructor adds the FileAppender from config, and each
    * write failure here is reported to it as an error rather than thrown.
    */
   Logger logger;
   /**
    * Used only by update; each use there creates a fresh statement from dbConnection and closes it
    * after its query or update.
    */
   Statement statement;
   /**
    * Holds the result of the latest device select; only its dev_id column is read.
    */
   ResultSet resultSet;
   /**
    * Read from config under "dbc"; the device rows and every row of the six log tables are written
    * through it.
    */
   Connection dbConnection;
   /**
    * Read from config under "condbc" and used only inside the enterprise branches of the log
    * methods.
    */
   Connection consoleConnection;       // Connection to the console database, used in the enterprise version.
   /**
    * Settings passed to the constructor, which reads the keys logger, dbmstype, debug, dbc, condbc
    * and lookup and casts each to the type it expects; a value of another type fails there with
    * ClassCastException.
    */
   Hashtable config;

   /**
    * Text of the statement currently being built or run; the log methods assign it and insert
    * prepares it, so the main and console inserts of one event reuse it in turn.
    */
   String sql;
   String dbType;          // including type of DBMS (mysql, postgresql, hsql)
   /**
    * Set once in the constructor; when true, each log method also writes one row to the console
    * event table.
    */
   boolean enterprise;
   /**
    * Taken from config "debug"; only the exact value 5 makes the log methods write their SQL text
    * to the logger at debug level.
    */
   int debugLevel;

   /**
    * Reads everything it needs from the given table once, after LicenseVerifier.verifyCertificate
    * has run; the table is not read again after construction.
    */
   public FirewallEventDbWriter(Hashtable hashTable) {
       LicenseVerifier.verifyCertificate();
       // These initiations need only execute once in the lifecycle of this object.
       config = hashTable;

       logger = Logger.getLogger("DatabaseEngine");
       // The cast requires the "logger" entry to be a FileAppender.
       logger.addAppender((FileAppender) config.get("logger"));

       dbType = (String) config.get("dbmstype");
       // A missing "debug" entry makes intValue throw a NullPointerException here.
       debugLevel = ((Integer) config.get("debug")).intValue();

       dbConnection = (Connection) config.get("dbc");
       consoleConnection = (Connection) config.get("condbc");

       lookup = (PredefinedCatalog) config.get("lookup");

       // enterprise is true only when the certificate's feature field equals "ENTERPRISE" exactly,
       // case included; any other value leaves the console writes off.
       enterprise=(LicenseVerifier.getCertificateField("feature").equals("ENTERPRISE"));   // verify version and is enterprise!
   };

   /**
    * Resolves deviceId first, since every log method stores it as the device key, then dispatches
    * on the "type" field; a type other than the six handled ones writes no event, though a new
    * device row may already have been added.
    */
   public final void update(Observable observable,
                            Object object) {

       // deviceId stays 0 and hasIp false unless a select returns a row; if both the lookup and
       // the insert path fail, the event is still written with device 0.
       int deviceId=0; boolean hasIp=false;
       // Both casts require the Observable to pass a Vector whose element 0 is the IP text and
       // element 1 the field Hashtable.
       String ip=(String) ((Vector) object).get(0);
       Hashtable hashTable=(Hashtable) ((Vector) object).get(1);

       try {
           // IpNetmask.ipToInt gives the integer form used for device.ip, so the lookup and the
           // insert below compare the same form; the number is appended straight into the query.
           sql = new StringBuffer().append("select dev_id from device where ip=").append(IpNetmask.ipToInt(ip)).toString();
           statement = dbConnection.createStatement();
           resultSet = statement.executeQuery(sql);
           if (resultSet.next()) {    // check for existence of the new device!
               hasIp=true;
               deviceId = resultSet.getInt("dev_id");
           }
           statement.close();
       }
       catch (Exception exception) {
           // A failed lookup leaves hasIp false, so the code goes on to try inserting the device.
           logger.error("Query device error!");
       }

       // The new row's key is generated by the database and executeUpdate returns only a row
       // count, so the row is selected again to learn its dev_id.
       if (hasIp == false) {
           try {
               // The key column gets NULL for "hsql" and DEFAULT for "postgresql" or "mysql",
               // letting the database generate it; the ip integer goes in the second column.
               if (dbType.equals("hsql"))
                   sql = new StringBuffer().append("insert into device values (NULL,").append(IpNetmask.ipToInt(ip)).append(",''").append(")").toString();
               // The single | is the non-short-circuit boolean or, so both equals calls run; the
               // result is the same as with ||.
               if (dbType.equals("postgresql")|dbType.equals("mysql"))
                   sql = new StringBuffer().append("insert into device values (DEFAULT,").append(IpNetmask.ipToInt(ip)).append(",''").append(")").toString();
               statement = dbConnection.createStatement();
               statement.executeUpdate(sql);
               statement.close();
               // Get a device id.
               sql = new StringBuffer().append("select dev_id from device where ip=").append(IpNetmask.ipToInt(ip)).toString();
               // Runs only if the insert above did not throw; otherwise the catch skips it and
               // deviceId stays 0.
               statement = dbConnection.createStatement();
               resultSet = statement.executeQuery(sql);
               if (resultSet.next()) {
                   deviceId = resultSet.getInt("dev_id");
               }
               statement.close();
           }
           catch (Exception exception) {
               logger.error("Add new device error!");
           }
       }
       // Each test compares against a literal, so a null type matches none; records of type
       // "event" go to logSystem and "emailfilter" to logSpam.
       if ("traffic".equals(hashTable.get("type"))) logTraffic(deviceId,hashTable);
       if ("ips".equals(hashTable.get("type")))  logIps(deviceId,hashTable);
       if ("event".equals(hashTable.get("type")))  logSystem(deviceId,hashTable);
       if ("virus".equals(hashTable.get("type")))  logVirus(deviceId,hashTable);
       if ("emailfilter".equals(hashTable.get("type")))  logSpam(deviceId,hashTable);
       if ("webfilter".equals(hashTable.get("type")))  logWebfilter(deviceId,hashTable);
    };

    /**
     * Logging Traffic Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logTraffic(int deviceId, Hashtable hashTable) {
        // protocol becomes the code stored in the protocol column, derived in one of three ways
        // below.
        Integer protocol=null;
        // First of all, we prepare to normalize information from Fortinet Firewall!
        if (((String) hashTable.get("service")).indexOf("/")!=-1) {
            // A service with a slash, such as "21/TCP", splits into "21" and "TCP"; token[1] is
            // looked up under "protocol", and the number is not used here because the ports come
            // from their own fields.
            String[] token = ((String) hashTable.get("service")).split("/");
            // The lookup must return numeric text for this name; otherwise new Integer throws a
            // NumberFormatException that no catch in this method handles.
            protocol=new Integer(lookup.lookupValue("protocol",token[1]));
        }
        else {  // it would be (TCP|UDP)/\d+, otherwise, the protocol is defined names!
            // A service without a slash is first mapped through the "service" lookup; if that
            // returns, say, "TCP/21 x", group 1 is "TCP/21" and token[0], "TCP", gives the
            // protocol, the reverse order of the raw slash form.
            Pattern pattern = Pattern.compile("(\\w+/\\d+).*");
            // A known service whose lookup text does not fit the name/number pattern gives
            // protocol 0.
            if (lookup.lookupValue("service",(String)hashTable.get("service"))!=null) {
                Matcher matcher = pattern.matcher(lookup.lookupValue("service",(String)hashTable.get("service")));
                if (matcher.matches()) {
                    String[] token=(matcher.group(1)).split("/");
                    protocol=new Integer(lookup.lookupValue("protocol",token[0]));
                }
                else protocol=new Integer(0);
            }
            else {
                // A service unknown to the lookup falls back to the record's "proto" field, and to
                // 0 when that is unknown as well.
                if (lookup.lookupValue("protocol",(String)hashTable.get("proto"))!=null)
                   protocol=new Integer(lookup.lookupValue("protocol",(String)hashTable.get("proto")));
                else protocol=new Integer(0);
            }
        }

        int eventId;
        // "allowed" maps to 0, "violation" to 1 and any other subtype to 2; the subtype field must
        // be present, because equals is called on it.
        if (((String)hashTable.get("subtype")).equals("allowed")) eventId=0;
        else if (((String)hashTable.get("subtype")).equals("violation")) eventId=1;
        else eventId=2;

        // Codes, IP integers and the device key are appended into the text; the timestamp,
        // duration, ports and the two byte counts go through six ? marks, filled in the order of
        // insert's array below.
        if (dbType.equals("hsql"))
            sql = new StringBuffer().append("insert into firewall values (NULL,"). // No TableKey
               append(deviceId).append(","). // From my DB device
               append(eventId).append(","). // allowed, violation or other
               append("?,"). // date and time
               append("?,"). // Duration no change
               append(IpNetmask.ipToInt((String)hashTable.get("src"))).append(","). // Source IP Integer
               append("?,"). // Source port Integer
               append(IpNetmask.ipToInt((String)hashTable.get("dst"))).append(","). // Destination IP Integer
               append("?,"). // Destination port Integer
               append(protocol).append(","). // protocol code
               append("?,"). // Sent
               append("?").
                append(")").
                toString();
        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
            sql = new StringBuffer().append("insert into firewall values (DEFAULT,"). // No TableKey
               append(deviceId).append(","). // From my DB device
               append(eventId).append(","). // allowed, violation or other
               append("?,"). // date and time
               append("?,"). // Duration no change
               append(IpNetmask.ipToInt((String)hashTable.get("src"))).append(","). // Source IP Integer
               append("?,"). // Source port Integer
               append(IpNetmask.ipToInt((String)hashTable.get("dst"))).append(","). // Destination IP Integer
               append("?,"). // Destination port Integer
               append(protocol).append(","). // protocol code
               append("?,"). // Sent
               append("?").
                append(")").
                toString();
        // The logged text still shows the unfilled ? marks, not the bound values.
        if (debugLevel==5) logger.debug(new StringBuffer().append("Traffic: ").append(sql).toString());
           try {
               // Six values for the six marks; number makes each a Long, or null when the record
               // lacks the field, so a missing port is stored as SQL NULL, while non-numeric text
               // throws and lands in the catch.
               insert(dbConnection, new Object[] {timestamp(hashTable), number(hashTable.get("duration")),
                   number(hashTable.get("src_port")), number(hashTable.get("dst_port")),
                   number(hashTable.get("sent")), number(hashTable.get("rcvd"))});
           }
           catch (Exception exception) {
               logger.error("Insert firewall event error!");
           }
        // Now insert this traffic event to CONSOLE!
        if (enterprise) {
            try {
                // The console row starts with the literal key NULL and a fixed number, 1 here;
                // each log method writes its own number, from 2 for IPS up to 6 for system.
                sql = new StringBuffer().append("insert into event values (NULL,1").
                    append(",?,"). // date and time
                    append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).
                    append(",").
                    append(IpNetmask.ipToInt((String)hashTable.get("src"))).
                    append(",").
                    append("?").
                    append(",").
                    append(IpNetmask.ipToInt((String)hashTable.get("dst"))).
                    append(",").
                    append("?").
                    append(",").
                    append("?").
                    append(")").
                    toString();
                // The text column gets "Firewall " followed by the subtype, for example "Firewall
                // violation".
                insert(consoleConnection, new Object[] {timestamp(hashTable), number(hashTable.get("src_port")),
                    number(hashTable.get("dst_port")), "Firewall " + hashTable.get("subtype")});
            } catch (Exception exception) {
                logger.error("Error inserting traffic event to console!");
            }
        }

    }; //  end TRAFFIC event

    /**
     * Logging IPS Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logIps(int deviceId, Hashtable hashTable) {
        // attackName stays null unless msg contains a comma or a '['.
        String attackName=null;
        String msg=null;
        // Get attackName by break string at a comma sign.
       msg = (String) hashTable.get("msg");
       // msg must be present, since indexOf is called on it; it is cut at the first comma, else at
       // the first '[', so "abc,def[1]" gives "abc" and "abc[1]" also gives "abc".
       int index1 = msg.indexOf(',');
       if (index1 != -1) attackName = msg.substring(0, index1);
       else {
          int index2 = msg.indexOf('[');
          if (index2 != -1) attackName = msg.substring(0, index2);
       }

       // Normalize the IPS Task.
       if (dbType.equals("hsql"))
           sql = new StringBuffer().
              append("insert into ips values (NULL,").
              append(deviceId).append(",").                                 // Key to my Device Table
              append(lookup.lookupValue("ips_type",(String)hashTable.get("subtype"))).append(",").
              append("?,"). // date and time
              append("?,"). // attackID
              append("?,"). // attackName
              append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).append(",").
              append(IpNetmask.ipToInt((String)hashTable.get("src"))).append(",").
              append("?,").
              append(IpNetmask.ipToInt((String)hashTable.get("dst"))).append(",").
              append("?,").
              append("?,").
              append(lookup.lookupValue("ips_status",(String)hashTable.get("status"))).append(",").
              append("?").
              append(")").
              toString();

        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
       {
        // Same columns as the "hsql" form above; only the key placeholder differs. The type,
        // priority and status codes are appended as lookup text.
        sql = new StringBuffer().
           append("insert into ips values (DEFAULT,").
           append(deviceId).append(",").                                 // Key to my Device Table
           append(lookup.lookupValue("ips_type",(String)hashTable.get("subtype"))).append(",").
           append("?,"). // date and time
           append("?,"). // attackID
           append("?,"). // attackName
           append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).append(",").
           append(IpNetmask.ipToInt((String)hashTable.get("src"))).append(",").
           append("?,").
           append(IpNetmask.ipToInt((String)hashTable.get("dst"))).append(",").
           append("?,").
           append("?,").
           append(lookup.lookupValue("ips_status",(String)hashTable.get("status"))).append(",").
           append("?").
           append(")").
           toString();
        }
        if (debugLevel==5) logger.debug(new StringBuffer().append("IPS: ").append(sql).toString());
        try {
            // Seven values in the order of the ? marks: timestamp, attack_id, attackName,
            // src_port, dst_port, proto and the whole msg. String.valueOf turns a null attackName
            // into the text "null".
            insert(dbConnection, new Object[] {timestamp(hashTable), number(hashTable.get("attack_id")), String.valueOf(attackName),
                number(hashTable.get("src_port")), number(hashTable.get("dst_port")), number(hashTable.get("proto")), msg});
        }
        catch (Exception exception) {
            logger.error("Insert IPS event error!");
        }
        // Now we insert these record into CONSOLE.
        if (enterprise) {
            try {
                // Console row number 2, with the same priority and IP columns as the traffic row;
                // its text column gets the whole msg rather than attackName.
                sql = new StringBuffer().append("insert into event values (NULL,2").
                    append(",?,"). // date and time
                    append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).
                    append(",").
                    append(IpNetmask.ipToInt((String)hashTable.get("src"))).
                    append(",").
                    append("?").
                    append(",").
                    append(IpNetmask.ipToInt((String)hashTable.get("dst"))).
                    append(",").
                    append("?").
                    append(",").
                    append("?").
                    append(")").
                    toString();
                insert(consoleConnection, new Object[] {timestamp(hashTable), number(hashTable.get("src_port")),
                    number(hashTable.get("dst_port")), msg});
            } catch (Exception exception) {
                 logger.error("Error inserting spam event to console!");
            }
        }
    } // END IPS

    /**
     * Logging Virus Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logVirus(int deviceId, Hashtable hashTable) {
      // Each value starts at 0 or an empty string and is replaced only when the record has the
      // key, so an absent field is stored as that default rather than as NULL.
      int type=0; int status=0; int priority=0;
      int srcIp=0; int dstIp=0; int port=0; int protocol=0;
      String src=""; String dst=""; String virusName=""; String msg="" ;

      // A present subtype, status or pri must map to numeric text in the lookup, since new Integer
      // rejects null and non-numeric text.
      if (hashTable.containsKey("subtype"))
          type=new Integer(lookup.lookupValue("av_type",(String)hashTable.get("subtype"))).intValue();
      if (hashTable.containsKey("status"))
          status=new Integer(lookup.lookupValue("av_status",(String)hashTable.get("status"))).intValue();
      if (hashTable.containsKey("pri"))
          priority=new Integer(lookup.lookupValue("priority",(String)hashTable.get("pri"))).intValue();
      if (hashTable.containsKey("src"))
          srcIp=IpNetmask.ipToInt((String)hashTable.get("src"));
      if (hashTable.containsKey("dst"))
          dstIp=IpNetmask.ipToInt((String)hashTable.get("dst"));
      // replaceAll removes every double quote, so a value written with surrounding quotes is
      // stored without them.
      if (hashTable.containsKey("from"))
          src=((String)hashTable.get("from")).replaceAll("\"","");
      if (hashTable.containsKey("to"))
          dst=((String)hashTable.get("to")).replaceAll("\"","");
      if (hashTable.containsKey("virus"))
          virusName=((String)hashTable.get("virus")).replaceAll("\"","");
      if (hashTable.containsKey("msg"))
          msg=((String)hashTable.get("msg")).replaceAll("\"","");

        // Get first protocol and port from various patterns.
        Integer protocolNo=null; Integer portNo=null;
        // From example of service paramater:
        // 1) service="21\/TCP"  2) service="snmp\/UDP" 3) service="twowaypopup" 4) service="1514\/NONE"
        // First of all, we prepare to normalize information from Fortinet Firewall!
        String serviceInfo=(String)hashTable.get("service");
        // Unlike logTraffic, the raw form is read as port then protocol: "21/TCP" gives port 21
        // and the code for "TCP", "1514/NONE" gives 1514 and the code for "NONE". The service
        // field must be present, and the part before the slash must be a decimal number.
        if (serviceInfo.indexOf("/") != -1) { // case 1) or 4)
            String[] token = serviceInfo.split("/");
            portNo=new Integer(token[0]);
            protocolNo=new Integer(lookup.lookupValue("protocol",token[1]));
        }
        else {  // it would be (TCP|UDP)/\d+, otherwise, the protocol is defined names!
            // Looked-up text of the form name/number, such as "TCP/21", is read the other way
            // round: token[0] is the protocol name and token[1] the port.
            Pattern pattern = Pattern.compile("(\\w+/\\d+).*");
            if (lookup.lookupValue("service",(String)hashTable.get("service"))!=null) {
                Matcher matcher = pattern.matcher(lookup.lookupValue("service",(String)hashTable.get("service")));
                if (matcher.matches()) {
                    String[] token=(matcher.group(1)).split("/");
                    portNo=new Integer(token[1]);
                    protocolNo=new Integer(lookup.lookupValue("protocol",token[0]));
                }
                else {
                    protocolNo=new Integer(0);
                    portNo=new Integer(0);    // No protocol. (Cases of twowaypopup, sip-file transfer, etc.)
                }
            }
            else {  // Cases of No object! (protocol and port!)
                protocolNo=new Integer(0);
                portNo=new Integer(0);
            }
        }
        // In case we really get protocol and port from parameter service!
        protocol=protocolNo.intValue();
        // Every path above sets both protocolNo and portNo, so neither unboxing here sees null.
        port=portNo.intValue();

        // Only the timestamp and four texts are bound; the numbers are appended, and the source
        // port column gets a fixed 0.
        if (dbType.equals("hsql"))
            sql = new StringBuffer().
               append("insert into av values (NULL,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").append(0).append(",").
               append(dstIp).append(",").
               append(port).append(",").
               append(protocol).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
            sql = new StringBuffer().
               append("insert into av values (DEFAULT,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").append(0).append(",").
               append(dstIp).append(",").
               append(port).append(",").
               append(protocol).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        if (debugLevel==5) logger.debug(new StringBuffer().append("Virus: ").append(sql).toString());
        try {
            // The values follow the ? marks after the timestamp: from, to, virus name and message,
            // each with quotes removed.
            insert(dbConnection, new Object[] {timestamp(hashTable), src, dst, virusName, msg});
        }
        catch (Exception exception) {
            logger.error("Insert virus event error!");
        }
        // Now, Insert this event to CONSOLE.
        if (enterprise) {
            try {
                // Console row number 3, with the parsed priority and IPs, 0 as source port and the
                // service port as destination port; only the timestamp and the message are bound.
                sql = new StringBuffer().append("insert into event values (NULL,3").
                    append(",?,"). // date and time
                    append(priority).
                    append(",").
                    append(srcIp).
                    append(",").
                    append(0).
                    append(",").
                    append(dstIp).
                    append(",").
                    append(port).
                    append(",").
                    append("?").
                    append(")").
                    toString();
                insert(consoleConnection, new Object[] {timestamp(hashTable), msg});
            } catch (Exception exception) {
                 logger.error("Error inserting virus event to console!");
            }
        }
    } // END Virus Event

    /**
     * Logging SPAM Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logSpam(int deviceId, Hashtable hashTable) {
      // Same defaults as in logVirus: a field the record lacks stays 0 or an empty string.
      int type=0; int status=0; int priority=0;
      int srcIp=0; int dstIp=0; int port=0; int protocol=0;
      String src=""; String dst=""; String msg="" ;

      // The lookup groups are "spam_type" and "spam_status" instead of the av ones, and a present
      // value must map to numeric text.
      if (hashTable.containsKey("subtype"))
          type=new Integer(lookup.lookupValue("spam_type",(String)hashTable.get("subtype"))).intValue();
      if (hashTable.containsKey("status"))
          status=new Integer(lookup.lookupValue("spam_status",(String)hashTable.get("status"))).intValue();
      if (hashTable.containsKey("pri"))
          priority=new Integer(lookup.lookupValue("priority",(String)hashTable.get("pri"))).intValue();
      if (hashTable.containsKey("src"))
          srcIp=IpNetmask.ipToInt((String)hashTable.get("src"));
      if (hashTable.containsKey("dst"))
          dstIp=IpNetmask.ipToInt((String)hashTable.get("dst"));
      if (hashTable.containsKey("from"))
          src=((String)hashTable.get("from")).replaceAll("\"","");
      if (hashTable.containsKey("to"))
          dst=((String)hashTable.get("to")).replaceAll("\"","");
      if (hashTable.containsKey("msg"))
          msg=((String)hashTable.get("msg")).replaceAll("\"","");

      // Unlike logVirus, the service field is optional here; without it, port and protocol stay 0.
      if (hashTable.containsKey("service")) {
        // Get first protocol and port from various patterns.
        Integer protocolNo=null; Integer portNo=null;
        // From example of service paramater:
        // 1) service="21\/TCP"  2) service="snmp\/UDP" 3) service="twowaypopup" 4) service="1514\/NONE"
        // First of all, we prepare to normalize information from Fortinet Firewall!
        String serviceInfo=(String)hashTable.get("service");
        // Same port/protocol reading as logVirus: "21/TCP" gives port 21 and the code for "TCP".
        if (serviceInfo.indexOf("/") != -1) { // case 1) or 4)
            String[] token = serviceInfo.split("/");
            portNo=new Integer(token[0]);
            protocolNo=new Integer(lookup.lookupValue("protocol",token[1]));
        }
        else {  // it would be (TCP|UDP)/\d+, otherwise, the protocol is defined names!
            Pattern pattern = Pattern.compile("(\\w+/\\d+).*");
            if (lookup.lookupValue("service",(String)hashTable.get("service"))!=null) {
                Matcher matcher = pattern.matcher(lookup.lookupValue("service",(String)hashTable.get("service")));
                if (matcher.matches()) {
                    String[] token=(matcher.group(1)).split("/");
                    portNo=new Integer(token[1]);
                    protocolNo=new Integer(lookup.lookupValue("protocol",token[0]));
                }
                else {
                    protocolNo=new Integer(0);
                    portNo=new Integer(0);    // No protocol. (Cases of twowaypopup, sip-file transfer, etc.)
                }
            }
            else {  // Cases of No object! (protocol and port!)
                protocolNo=new Integer(0);
                portNo=new Integer(0);
            }
        }
        // In case we really get protocol and port from parameter service!
        protocol=protocolNo.intValue();
        // Both numbers are set on every path inside this block, so the unboxings do not see null.
        port=portNo.intValue();
      }   // end if service
        // The spam row binds one text fewer than the av row (from, to and message), and its source
        // port column is again a fixed 0.
        if (dbType.equals("hsql"))
            sql = new StringBuffer().
               append("insert into spam values (NULL,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").append(0).append(",").
               append(dstIp).append(",").
               append(port).append(",").
               append(protocol).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
            sql = new StringBuffer().
               append("insert into spam values (DEFAULT,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").append(0).append(",").
               append(dstIp).append(",").
               append(port).append(",").
               append(protocol).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        if (debugLevel==5) logger.debug(new StringBuffer().append("Spam: ").append(sql).toString());
        try {
            // Four values for the four marks: timestamp, from, to and message.
            insert(dbConnection, new Object[] {timestamp(hashTable), src, dst, msg});
        }
        catch (Exception exception) {
            // The error includes the statement text, with its ? marks still unfilled.
            logger.error(new StringBuffer().append("Insert spam event error!").append("\nSQL: ").append(sql).toString());
        }

        // Now, Insert this event to CONSOLE.
        if (enterprise) {
            try {
                // Console row number 4, laid out the same way as the virus row.
                sql = new StringBuffer().append("insert into event values (NULL,4").
                    append(",?,"). // date and time
                    append(priority).
                    append(",").
                    append(srcIp).
                    append(",").
                    append(0).
                    append(",").
                    append(dstIp).
                    append(",").
                    append(port).
                    append(",").
                    append("?").
                    append(")").
                    toString();
                insert(consoleConnection, new Object[] {timestamp(hashTable), msg});
            } catch (Exception exception) {
                 logger.error("Error inserting spam event to console!");
            }
        }

    } // END Spam Event

    /**
     * Logging WEBFILTER Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logWebfilter(int deviceId, Hashtable hashTable) {
        // Webfilter records carry their ports in sport and dport, so no service parsing is needed.
        int type=0; int status=0; int priority=0;
        int srcIp=0; int sport=0;
        int dstIp=0; int dport=0;
        String user=""; String hostname=""; String url=""; String msg="" ;

        if (hashTable.containsKey("subtype"))
            type=new Integer(lookup.lookupValue("webfilter_type",(String)hashTable.get("subtype"))).intValue();
        if (hashTable.containsKey("status"))
            status=new Integer(lookup.lookupValue("webfilter_status",(String)hashTable.get("status"))).intValue();
        if (hashTable.containsKey("pri"))
            priority=new Integer(lookup.lookupValue("priority",(String)hashTable.get("pri"))).intValue();
        if (hashTable.containsKey("src"))
            srcIp=IpNetmask.ipToInt((String)hashTable.get("src"));
        if (hashTable.containsKey("dst"))
            dstIp=IpNetmask.ipToInt((String)hashTable.get("dst"));
        // new Integer parses the text and the result is unboxed into the int; the field must be
        // decimal text, or a NumberFormatException leaves the method.
        if (hashTable.containsKey("sport"))
            sport= new Integer((String)hashTable.get("sport"));
        if (hashTable.containsKey("dport"))
            dport= new Integer((String)hashTable.get("dport"));
        if (hashTable.containsKey("user"))
            user=((String)hashTable.get("user")).replaceAll("\"","");
        if (hashTable.containsKey("hostname"))
            hostname=((String)hashTable.get("hostname")).replaceAll("\"","");
        if (hashTable.containsKey("url"))
            url=((String)hashTable.get("url")).replaceAll("\"","");
        if (hashTable.containsKey("msg"))
            msg=((String)hashTable.get("msg")).replaceAll("\"","");

        // Unlike av and spam, the real source port is stored; four texts are bound after the
        // timestamp: user, hostname, url and message.
        if (dbType.equals("hsql"))
            sql = new StringBuffer().
               append("insert into webfilter values (NULL,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").
               append(sport).append(",").
               append(dstIp).append(",").
               append(dport).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
            sql = new StringBuffer().
               append("insert into webfilter values (DEFAULT,").
               append(deviceId).append(",").
               append(type).append(",").
               append("?,"). // date and time
               append(srcIp).append(",").
               append(sport).append(",").
               append(dstIp).append(",").
               append(dport).append(",").
               append(priority).append(",").
               append(status).append(",").
               append("?,").
               append("?,").
               append("?,").
               append("?").
               append(")").
               toString();
        if (debugLevel==5) logger.debug(new StringBuffer().append("Webfilter: ").append(sql).toString());
        try {
            // The order matches the marks: timestamp, user, hostname, url, message.
            insert(dbConnection, new Object[] {timestamp(hashTable), user, hostname, url, msg});
        }
        catch (Exception exception) {
            logger.error(new StringBuffer().append("Insert webfilter event error!").append("\nSQL: ").append(sql).toString());
        }

        // Now, Insert this event to CONSOLE.
        if (enterprise) {
            try {
                // Console row number 5, with both ports taken from the record instead of a fixed
                // 0.
                sql = new StringBuffer().append("insert into event values (NULL,5").
                    append(",?,"). // date and time
                    append(priority).
                    append(",").
                    append(srcIp).
                    append(",").
                    append(sport).
                    append(",").
                    append(dstIp).
                    append(",").
                    append(dport).
                    append(",").
                    append("?").
                    append(")").
                    toString();
                insert(consoleConnection, new Object[] {timestamp(hashTable), msg});
            } catch (Exception exception) {
                 logger.error("Error inserting webfilter event to console!");
            }
        }
    } // END Webfilter Event

    /**
     * Logging SYSTEM Event.
     * @param deviceId int
     * @param hashTable Hashtable
     */
    private void logSystem(int deviceId, Hashtable hashTable) {
        // A missing msg becomes an empty string; a missing subtype becomes the text "null" through
        // String.valueOf below.
        String msg=(hashTable.get("msg")!=null) ? (String)hashTable.get("msg") : "";
        // Writes to a table named event on the main connection, with the key, the device key, the
        // subtype text, the timestamp, the priority code and the message, in that order.
        if (dbType.equals("hsql"))
            sql = new StringBuffer().
                append("insert into event values (NULL,").
                append(deviceId).append(",").                                 // Key to DEVICE Table
                append("?,").   // subtype
                append("?,"). // date and time
                append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).append(",").
                append("?").
                append(")").
                toString();
        // POSTGRESQL and MYSQL database use DEFAULT in case NULL Column place holder.
        if (dbType.equals("postgresql")|dbType.equals("mysql"))
            sql = new StringBuffer().
                append("insert into event values (DEFAULT,").
                append(deviceId).append(",").                                 // Key to DEVICE Table
                append("?,").   // subtype
                append("?,"). // date and time
                append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).append(",").
                append("?").
                append(")").
                toString();
        if (debugLevel==5) logger.debug(new StringBuffer().append("System: ").append(sql).toString());
        try {
            // The subtype comes first because its ? mark precedes the timestamp mark in this
            // statement.
            insert(dbConnection, new Object[] {String.valueOf(hashTable.get("subtype")), timestamp(hashTable), msg});
        }
        catch (Exception exception) {
            logger.error("Insert system event error!");
        }

        if (enterprise) {
            try {
                // Console row number 6 has no addresses or ports, so those four columns get a
                // literal NULL.
                sql = new StringBuffer().append("insert into event values (NULL,6").
                    append(",?,"). // date and time
                    append(lookup.lookupValue("priority",(String)hashTable.get("pri"))).
                    append(",").
                    append("NULL").
                    append(",").
                    append("NULL").
                    append(",").
                    append("NULL").
                    append(",").
                    append("NULL").
                    append(",").
                    append("?").
                    append(")").
                    toString();
                insert(consoleConnection, new Object[] {timestamp(hashTable), msg});
            } catch (Exception exception) {
                 logger.error("Error inserting system event to console!");
            }
        }
    } // end SYSTEM EVENT logging.

    /**
     * Runs the insert in sql, whose ? marks take the values in order, so no text of the log
     * becomes part of the statement. The statement is closed whether or not the insert succeeds.
     */
    private void insert(Connection connection, Object[] values) throws Exception {
        // The connection argument chooses the main or the console database, but the statement text
        // always comes from the shared sql field.
        PreparedStatement prepared = connection.prepareStatement(sql);
        try {
            // JDBC parameters are numbered from 1, so values[i] fills mark i+1; the array must
            // hold exactly as many values as sql has ? marks.
            for (int i = 0; i < values.length; i++)
                prepared.setObject(i + 1, values[i]);
            prepared.executeUpdate();
        } finally {
            prepared.close();
        }
    }

    /** The log's date and time fields as one timestamp text. */
    private static String timestamp(Hashtable hashTable) {
        // Joins the two fields with one space, so a date D and a time T give "D T"; a missing
        // field appears as the text "null", because string concatenation converts null that way.
        return hashTable.get("date") + " " + hashTable.get("time");
    }

    /** A numeric field of the log, or null (SQL NULL) where the line has none. */
    private static Long number(Object value) {
        // The value is cast to String and parsed as a decimal long, so "80" gives 80L; a
        // non-String value throws ClassCastException and non-numeric text throws
        // NumberFormatException.
        return value == null ? null : new Long((String) value);
    }
}
