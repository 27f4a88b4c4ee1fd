/*
 * Serves HTTP requests by turning each request's command into a call to a matching responder, and
 * holds the settings those responders read. start fills the public fields from the configurator
 * scope by scope, then registers the responder table. handle builds the responder with the
 * request, the response and this server, and runs it with the database manager registered through
 * DatabaseManager.setDatabaseManager until it finishes. doLogin matches the first row of a
 * configured query against an MD5 checksum and copies that row into session attributes prefixed
 * "interpartsserver.", which doLogout removes. initDatabaseManager and finishDatabaseManager must
 * be called as a pair.
 */
package com.quamefen.interpartsserver3;

import com.quamefen.dataconnect.DatabaseManager;
import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.ResultSetRowContainer;
import com.quamefen.dataconnect.Row;
import com.quamefen.dataconnect.RowContainer;
import com.quamefen.dataconnect.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Extends Server, and each override runs the superclass step first. The fields below are public so
 * that responders, which get this instance, can read them directly.
 */
public class InterpartsServer extends Server
{
   private static final Logger logger=Logger.getLogger(com.quamefen.interpartsserver3.InterpartsServer.class);

   private static final String SERVER_TYPE="Quamefen Interparts Server";
   private static final String VERSION="3.0";

   /**
    * Each row pairs a command name with a responder class. start hands the table to initResponders
    * only after configuration succeeded, and handle then looks the request command up in the
    * responder class and constructor maps. A responder class needs a constructor taking the
    * request, the response and this server, since handle invokes it reflectively with those three.
    */
   private static final Object[][] INTERPARTSSERVER_RESPONDER_DESCRIPTIONS=
   {
      {"info",InfoResponder.class},
      {"systeminfo",SystemInfoResponder.class},
      {"stream",StreamResponder.class},

      {"sql",SqlResponder.class},
      {"tree",TreeResponder.class},
      {"device",DeviceResponder.class},
      {"tabledef",TabledefResponder.class},
      {"search",SearchJsResponder.class},
      {"searchhtml",SearchHtmlResponder.class},
      {"searchcsv",SearchCsvResponder.class},
      {"retrieve",RetrieveResponder.class},
      {"store",StoreResponder.class},
      {"xml",XmlResponder.class},
      {"html",HtmlResponder.class},
      {"jsp",JspResponder.class},
      {"login",LoginResponder.class},
      {"logout",LogoutResponder.class},
      {"note",NoteResponder.class},
   };

   // Edit Configuration
   public boolean m_showSql;

   // Database Configuration
   public Properties m_databaseProperties;
   /**
    * Stays null when start failed before or during the Database scope. In that case handle lets
    * only InfoResponder run.
    */
   private DatabaseManager m_databaseManager;

   // Generic Configuration
   public String m_dataPath;
   public boolean m_utf8Request;

   // Tree Configuration
   public Properties m_treeQueries;
   public Properties m_treeXslNames;

   // Device Configuration
   public String m_deviceTabledefpath;
   public Properties m_deviceQueries;
   /**
    * This list and m_deviceMulticolumnProperties are parallel. Index i of
    * m_deviceMulticolumnProperties holds the multicolumn properties for the query key at index i
    * here. Their order follows the key-set iteration of m_deviceQueries.
    */
   public ArrayList m_deviceQueryKeys;
   public ArrayList m_deviceMulticolumnProperties;

   // Tabledef Configuration
   public Properties m_tabledefQueries;
   public Properties m_tabledefInitialsort;

   // Search Configuration
   public Properties m_searchQueries;
   public Properties m_searchToPathQueries;
   public Properties m_searchActualPathQueries;
   public Properties m_searchTabledefs;
   public String m_searchDefaultToPathQuery;
   public String m_searchDefaultActualPathQuery;
   public boolean m_searchMultilinePathes;
   public boolean m_searchRecursiveTree;
   public boolean m_searchReverseTree;
   public boolean m_searchCount;
   public String m_searchCsvContentType;
   public String m_searchCsvFileName;
   public String m_searchCsvEncoding;
   public String m_searchCsvPrefix;
   public String m_searchCsvSeperator;
   public boolean m_searchCsvHeader;
   public int m_searchEntriesPerPage;
   public int m_searchEntriesMax;

   // Xml Configuration
   public Properties m_xmlQueries;

   // Retrieve Configuration
   public String m_retrievePrequery;
   public Properties m_retrieveQueries;
   public String m_retrievePassword;
   public String m_retrieveAccess;
   /**
    * Built once in start from m_retrieveAccess through prepareAccessMask, so changing
    * m_retrieveAccess later leaves this mask unchanged.
    */
   public String[][] m_retrieveAccessMask;

   // Store Configuration
   public String m_storePrequery;
   public Properties m_storeQueries;
   public String m_storePassword;
   public String m_storeAccess;
   /**
    * Derived the same way from m_storeAccess and likewise not refreshed afterwards.
    */
   public String[][] m_storeAccessMask;

   // Html Configuration
   public Properties m_htmlQueries;
   public Properties m_htmlLeadins;
   public Properties m_htmlRows;
   public Properties m_htmlLeadouts;

   // Jsp Configuration
   public Properties m_jspMappings;
   public Properties m_jspConfigs;

   // Login Configuration
   public Properties m_loginQueries;
   public String m_loginSuccess;
   public String m_loginFail;
   public String m_loginError;

   // Note Configuration
   public String m_noteDir;
   public String m_noteQueryRetrieve;
   public String m_noteQueryStore;
   public String m_noteQueryRemove;
   public boolean m_noteStoreWithRetrieve;
   /**
    * Null unless note.query.retrieve or note.dir is configured. When both are set, the file
    * storage made from note.dir replaces the database storage.
    */
   public NoteStorage m_noteStorage;

   public InterpartsServer(ServerDispatcher serverDispatcher,File configBase,String serverconfigIdentifier)
   {
      super(serverDispatcher,configBase,serverconfigIdentifier);
   }

   /**
    * Reads only the Edit flag showsql, which defaults to false, and then sets the configurator
    * back to "Without Scope".
    */
   protected void configure()
   {
      super.configure();

      m_configurator.setScope("Edit"); // ------------------------------------------------------------------- Edit
         m_showSql=m_configurator.getBoolean("showsql","false");

      m_configurator.setScope("Without Scope");
   }

   /**
    * Reads configuration only if the superclass start left m_startupError null. Any Throwable
    * thrown while reading is stored in m_startupError and logged, so the later checks skip
    * responder registration and log the failure instead of the start message.
    */
   public void start()
   {
      super.start();

      if(m_startupError==null)
      {
         try
         {
            m_configurator.setScope("Database"); // ------------------------------------------------------ Database
               // Database comes first, so a failure here stops every later read and leaves
               // m_databaseManager null.
               m_databaseManager=DatabaseManager.getDatabaseManager(m_configurator,m_serverDispatcher.m_directoryBaseFile);
               m_databaseProperties=m_configurator.filterProperties("database");

            m_configurator.setScope("Generic"); // -------------------------------------------------------- Generic
               // The default "../data/" also becomes the default for device.tabledefpath below.
               // Changing datapath therefore moves the tabledef path unless device.tabledefpath is
               // set itself.
               m_dataPath=m_configurator.getString("datapath","../data/");
               m_utf8Request=m_configurator.getBoolean("utf8request","true");

            m_configurator.setScope("Tree"); // ------------------------------------------------------------ Tree
               m_treeQueries=m_configurator.filterProperties("tree.query");
               m_treeXslNames=m_configurator.filterProperties("tree.xsl");

            m_configurator.setScope("Device"); // -------------------------------------------------------- Device
               m_deviceTabledefpath=m_configurator.getString("device.tabledefpath",m_dataPath);
               m_deviceQueries=m_configurator.filterProperties("device.query");
               m_deviceQueryKeys=new ArrayList();
               m_deviceMulticolumnProperties=new ArrayList();
               Iterator devicesQueriesKeyIterator=m_deviceQueries.keySet().iterator();
               while(devicesQueriesKeyIterator.hasNext())
               {
                  String key=(String)devicesQueriesKeyIterator.next();
                  m_deviceQueryKeys.add(key);
                  // For a device query key "k" this reads the properties filtered by
                  // "device.multicolumn.k" and stores them at the same index as the key.
                  m_deviceMulticolumnProperties.add(m_configurator.filterProperties("device.multicolumn."+key));
               }

            m_configurator.setScope("Tabledef"); // ------------------------------------------------------ Tabledef
               m_tabledefQueries=m_configurator.filterProperties("tabledef.query");
               m_tabledefInitialsort=m_configurator.filterProperties("tabledef.initialsort");

            m_configurator.setScope("Search"); // -------------------------------------------------------- Search
               m_searchMultilinePathes=m_configurator.getBoolean("search.multilinepathes","false");
               m_searchRecursiveTree=m_configurator.getBoolean("search.recursivetree","false");
               m_searchReverseTree=m_configurator.getBoolean("search.reversetree","false");
               // Integer settings take their defaults as strings, so entries per page defaults to
               // 10 and the maximum to 100.
               m_searchEntriesPerPage=m_configurator.getInteger("search.entriesperpage","10");
               m_searchEntriesMax=m_configurator.getInteger("search.entriesmax","100");
               m_searchCount=m_configurator.getBoolean("search.count","false");
               m_searchCsvContentType=m_configurator.getString("search.csvcontenttype","text/csv");
               m_searchCsvFileName=m_configurator.getString("search.csvfilename","result.csv");
               m_searchCsvEncoding=m_configurator.getString("search.csvencoding","UTF-8");
               m_searchCsvPrefix=m_configurator.getString("search.csvprefix","");
               // The CSV separator defaults to a tab character and the CSV encoding to UTF-8.
               m_searchCsvSeperator=m_configurator.getString("search.csvseperator","\t");
               m_searchCsvHeader=m_configurator.getBoolean("search.csvheader","false");
               // A null default means no default query is configured, and the field stays null
               // unless set.
               m_searchDefaultToPathQuery=m_configurator.getString("search.defaulttopathquery",null);
               m_searchDefaultActualPathQuery=m_configurator.getString("search.defaultactualpathquery",null);
               m_searchQueries=m_configurator.filterProperties("search.query");
               m_searchToPathQueries=m_configurator.filterProperties("search.topathquery");
               m_searchActualPathQueries=m_configurator.filterProperties("search.actualpathquery");
               m_searchTabledefs=m_configurator.filterProperties("search.tabledef");

            m_configurator.setScope("Store"); // --------------------------------------------------------- Store
               m_configurator.addPasswordName("store.password");
               m_storePrequery=m_configurator.getString("store.prequery",null);
               m_storeQueries=m_configurator.filterProperties("store.query");
               m_storePassword=m_configurator.getString("store.password","");
               m_storeAccess=m_configurator.getString("store.access","127.0.0.1");
               m_storeAccessMask=m_serverDispatcher.prepareAccessMask(m_storeAccess);

            m_configurator.setScope("Retrieve"); // ------------------------------------------------------ Retrieve
               m_configurator.addPasswordName("retrieve.password");
               m_retrievePrequery=m_configurator.getString("retrieve.prequery",null);
               m_retrieveQueries=m_configurator.filterProperties("retrieve.query");
               m_retrievePassword=m_configurator.getString("retrieve.password","");
               m_retrieveAccess=m_configurator.getString("retrieve.access","127.0.0.1");
               m_retrieveAccessMask=m_serverDispatcher.prepareAccessMask(m_retrieveAccess);

            m_configurator.setScope("Xml"); // ------------------------------------------------------------ Xml
               m_xmlQueries=m_configurator.filterProperties("xml.query");

            m_configurator.setScope("Html"); // ---------------------------------------------------------- Html
               m_htmlQueries=m_configurator.filterProperties("html.query");
               m_htmlLeadins=m_configurator.filterProperties("html.leadin");
               m_htmlRows=m_configurator.filterProperties("html.row");
               m_htmlLeadouts=m_configurator.filterProperties("html.leadout");

            m_configurator.setScope("Jsp"); // ----------------------------------------------------------- Jsp
               m_jspMappings=m_configurator.filterProperties("jsp.mapping");
               m_jspConfigs=m_configurator.filterProperties("jsp.config");

            m_configurator.setScope("Login"); // --------------------------------------------------------- Login
               m_loginSuccess=m_configurator.getString("login.success","viewer/index.jsp");
               m_loginFail=m_configurator.getString("login.fail","login/fail.jsp");
               m_loginError=m_configurator.getString("login.error","login/error.jsp");
               m_loginQueries=m_configurator.filterProperties("login.query");

            m_configurator.setScope("Note"); // ---------------------------------------------------------- Note
               m_noteDir=m_configurator.getString("note.dir",null);
               m_noteQueryRetrieve=m_configurator.getString("note.query.retrieve",null);
               m_noteQueryStore=m_configurator.getString("note.query.store",null);
               m_noteQueryRemove=m_configurator.getString("note.query.remove",null);
               m_noteStoreWithRetrieve=m_configurator.getBoolean("note.storewithretrieve","true");

            m_configurator.setScope("Without Scope");

            // A database note storage is created only when a retrieve query exists. Otherwise the
            // store and remove queries are cleared both in the fields and in the configurator's
            // Note entries, so the logged final configuration shows them unset.
            // DatabaseNoteStorage receives this server after all note fields are assigned.
            if(m_noteQueryRetrieve!=null) m_noteStorage=new DatabaseNoteStorage(this);
            else
            {
               m_noteQueryStore=null;
               m_noteQueryRemove=null;
               m_configurator.setEntryValue("Note","note.query.store",null);
               m_configurator.setEntryValue("Note","note.query.remove",null);
            }
            // A note directory overrides the choice above. With both note.dir and
            // note.query.retrieve set, the result is a FileNoteStorage. With neither set,
            // m_noteStorage stays null.
            if(m_noteDir!=null)
            {
               File noteDirFile=new File(m_noteDir);
               // A relative path is resolved against the dispatcher's base directory, so "notes"
               // becomes that directory's child "notes". An absolute path is used as given.
               if(!noteDirFile.isAbsolute()) noteDirFile=new File(m_serverDispatcher.m_directoryBaseFile,noteDirFile.toString());
               m_noteStorage=new FileNoteStorage(noteDirFile);
            }

            logger.info("Final Configuration:\n"+m_configurator);
         }
         catch(Throwable throwable)
         {
            m_startupError=throwable;
            logger.error(m_startupError,m_startupError);
         }
      }

      // Responders are registered only when both the superclass start and the configuration reads
      // left no startup error.
      if(m_startupError==null)
      {
         initResponders(INTERPARTSSERVER_RESPONDER_DESCRIPTIONS);
      }

      if(m_startupError==null) logger.info("Quamefen Interparts Server started.");
      else logger.info("Quamefen Interparts Server could not be started due to an exception.",m_startupError);
   }

   public void stop()
   {
      super.stop();

      logger.info("Quamefen Interparts Server stopped.");
   }

   public String getServerType()
   {
      return SERVER_TYPE;
   }

   public String getVersion()
   {
      return VERSION;
   }

   public String getRevision()
   {
      return Revision.getRevision();
   }

   /**
    * Returns null when start did not reach the Database scope or failed in it.
    */
   public DatabaseManager getDatabaseManager()
   {
      return m_databaseManager;
   }

   // Request Handling -------------------------------------------------------------------

   public void handle(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse)
   {
      // Tags every log line of this request with the server name and the client address. The outer
      // catch-all below guarantees that the matching NDC.pop always runs.
      NDC.push(m_serverName+" "+httpServletRequest.getRemoteAddr());

      String requestUri=httpServletRequest.getRequestURI();
      String queryString=httpServletRequest.getQueryString();
      String call;
      // The call string is the URI plus any query string, and is used only in the start and finish
      // log lines.
      if(queryString==null) call=requestUri;
      else call=requestUri+"?"+queryString;

      logger.info("Request started with call \""+call+"\"");
      try
      {
         try
         {
            String command=m_serverDispatcher.getCommand(httpServletRequest);
            m_serverDispatcher.getDataLocale(httpServletRequest);
            Class responderClass=(Class)m_responderClassMap.get(command);
            if(responderClass!=null)
            {
               // Without a database manager, any command other than the info command throws a
               // NullPointerException here. The Throwable catch turns that into a 500 response.
               if(m_databaseManager==null)
               {
                  // Without a DatabaseManager only the info-responder may respond
                  if(!responderClass.equals(InfoResponder.class)) throw new NullPointerException("DatabaseManager not set");
                  Constructor responderConstructor=(Constructor)m_responderConstructorMap.get(command);
                  Responder responder=(Responder)responderConstructor.newInstance(httpServletRequest,httpServletResponse,this);
                  responder.respond();
               }
               else
               {
                  try
                  {
                     // The manager is registered before the responder is constructed and is unset
                     // in the finally block, even when construction or respond throws.
                     DatabaseManager.setDatabaseManager(m_databaseManager);
                     Constructor responderConstructor=(Constructor)m_responderConstructorMap.get(command);
                     Responder responder=(Responder)responderConstructor.newInstance(httpServletRequest,httpServletResponse,this);
                     responder.respond();
                  }
                  finally
                  {
                     DatabaseManager.unsetDatabaseManager();
                  }
               }
            }
            else
            {
               logger.info("Unknown command \""+command+"\"");
               // A command with no registered responder gets a 400 response.
               httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
         }
         catch(SocketException socketException)
         {
         }
         catch(FileNotFoundException fileNotFoundException)
         {
            // These handlers are ordered from specific to general: SocketException and
            // FileNotFoundException are subclasses of IOException and must come before its
            // handler. A FileNotFoundException becomes a 404 response without a log entry, while a
            // SocketException produces no response and no log entry.
            httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
         }
         catch(IllegalArgumentException illegalArgumentException)
         {
            logger.error(illegalArgumentException);
            // An IllegalArgumentException from the command lookup or a responder is logged without
            // a stack trace and answered with 400.
            httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
         }
         catch(IOException ioException)
         {
            logger.error(ioException);
            // Any other IOException is logged briefly and answered with 500.
            httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
         catch(Throwable throwable)
         {
            // Every remaining failure, including reflection errors from newInstance and the
            // NullPointerException above, is logged with its stack trace and answered with 500.
            logger.error(throwable,throwable);
            httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      }
      catch(Throwable throwable)
      {
      }

      // The outer catch-all swallows failures from sendError itself, such as sendError on an
      // already committed response. This ensures the finish line is logged and the NDC entry is
      // popped.
      logger.info("Request finished for call \""+call+"\"");

      NDC.pop();
   }

   // Login and Logout -------------------------------------------------------------------

   public void checkAvailability() throws Throwable
   {
      // Delegates to the manager's availability check and passes on whatever that throws. It
      // requires start to have created the manager.
      DatabaseManager databaseManager=getDatabaseManager();
      databaseManager.checkAvailbility();
   }

   /**
    * Accepts without any check when the password parameter, the random string and the checksum are
    * all null. Otherwise it reads the stored password from the row column named by
    * passwordParameter and hashes it with randomString appended. For example, stored "abc" and
    * random "123" give the MD5 hex of "abc123", which must equal md5String exactly.
    */
   private boolean checkLogin(HttpServletRequest httpServletRequest,Row row,String passwordParameter,String randomString,String md5String) throws ServletException
   {
      if((passwordParameter==null)&&(randomString==null)&&(md5String==null)) return true;
      String inputServer=row.getString(passwordParameter);
      //md5 check
      String md5Server=getCheckSum(inputServer+randomString);
      if((md5String!=null)&&(md5String.equals(md5Server))) return true;
      return false;
   }

   /**
    * Encodes the string as ASCII bytes, takes their MD5 digest and renders its 16 bytes as 32
    * lowercase hex characters. The two checked exceptions are wrapped in ServletException.
    */
   private String getCheckSum(String toCheck) throws ServletException
   {
      byte bytes[];
      byte digest[];

      String hexString=new String();
      try
      {
         bytes=toCheck.getBytes("ASCII");
         MessageDigest messageDigest=MessageDigest.getInstance("MD5");
         messageDigest.update(bytes);
         digest=messageDigest.digest();
         for(int digestIndex=0;digestIndex<digest.length;digestIndex++)
         {
            // Masking with 0xFF keeps negative bytes from sign-extending into eight hex digits.
            // The padding turns byte 0x0A, whose hex string is "a", into "0a", so every byte
            // contributes two characters.
            String key=Integer.toHexString(digest[digestIndex]&0xFF);
            if(key.length()<2) hexString+="0";
            hexString+=key;
         }
         return hexString;
      }
      catch(NoSuchAlgorithmException noSuchAlgorithmException)
      {
         throw new ServletException("Algorithm MD5 not found",noSuchAlgorithmException);
      }
      catch(UnsupportedEncodingException unsupportedEncodingException)
      {
         throw new ServletException("Encoding ASCII not supported",unsupportedEncodingException);
      }
   }

   /**
    * Runs the login query named by queryName inside a transaction, with its template parameters
    * filled from the request and the configurator. An unknown name throws ServletException. Only
    * the first result row is checked. On success every column is stored in the session, which
    * getSession creates if needed, under "interpartsserver." plus the column name, and true is
    * returned. No row or a failed check clears those attributes through doLogout and returns
    * false.
    */
   public boolean doLogin(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse,String queryName,String passwordParameter,String randomString,String md5String) throws ServletException
   {
      try
      {
         DatabaseManager.setDatabaseManager(m_databaseManager);
         try
         {
            m_databaseManager.startTransaction();

            String queryTemplate=(String)m_loginQueries.get(queryName);
            if(queryTemplate==null) throw new ServletException("Call with parameter query="+queryName+" not in properties-file.");
            Template template=new Template(queryTemplate,new ParameterContainer(httpServletRequest,m_configurator));
            RowContainer rowContainer=new ResultSetRowContainer(m_databaseManager,template);
            if(rowContainer.hasNext())
            {
               String[] columnNames=rowContainer.getColumnNames();
               Row row=rowContainer.nextRow();
               if(checkLogin(httpServletRequest,row,passwordParameter,randomString,md5String))
               {
                  for(int columnNamesIndex=0;columnNamesIndex<columnNames.length;columnNamesIndex++)
                  {
                     String fieldName=columnNames[columnNamesIndex];
                     String field=row.getString(fieldName);
                     httpServletRequest.getSession().setAttribute("interpartsserver."+fieldName,field);
                  }
                  logger.info("Logged in");
                  return true;
               }
            }
            doLogout(httpServletRequest,httpServletResponse);
            return false;
         }
         catch(RuntimeException exception)
         {
            logger.error(exception,exception);
            throw new ServletException("Exception during login database connection.",exception);
         }
         finally
         {
            try
            {
               // The transaction is finished on every path. If finishing fails, the
               // ServletException thrown here replaces any return value or earlier exception.
               m_databaseManager.finishTransaction();
            }
            catch(Exception exception)
            {
               logger.error(exception,exception);
               throw new ServletException("Exception during login database disconnection.",exception);
            }
         }
      }
      finally
      {
         // The manager is unset last, after the transaction is finished, even when finishing
         // threw.
         DatabaseManager.unsetDatabaseManager();
      }
   }

   /**
    * Uses getSession(false), so logging out never creates a session. Only attributes with the
    * "interpartsserver." prefix are removed, and other session attributes stay.
    */
   public void doLogout(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse)
   {
      HttpSession httpSession=httpServletRequest.getSession(false);
      if(httpSession!=null)
      {
         Enumeration attributeNamesEnumeration=httpSession.getAttributeNames();
         while(attributeNamesEnumeration.hasMoreElements())
         {
            String attributeName=(String)attributeNamesEnumeration.nextElement();
            if(attributeName.startsWith("interpartsserver.")) httpSession.removeAttribute(attributeName);
         }
      }
      logger.info("Logged out");
   }

   /**
    * Registers the manager and starts a transaction for callers that run several queries between
    * this call and finishDatabaseManager. Runtime failures are logged and wrapped in
    * ServletException.
    */
   public void initDatabaseManager() throws ServletException
   {
      try
      {
         DatabaseManager.setDatabaseManager(m_databaseManager);
         m_databaseManager.startTransaction();
      }
      catch(RuntimeException exception)
      {
         logger.error(exception,exception);
         throw new ServletException("Exception during login database connection.",exception);
      }
   }

   /**
    * Finishes the transaction begun by initDatabaseManager and always unsets the manager in the
    * finally block, even when finishing fails with a runtime exception, which is wrapped in
    * ServletException.
    */
   public void finishDatabaseManager() throws ServletException
   {
      try
      {
         m_databaseManager.finishTransaction();
      }
      catch(RuntimeException exception)
      {
         logger.error(exception,exception);
         throw new ServletException("Exception during login database disconnection.",exception);
      }
      finally
      {
         DatabaseManager.unsetDatabaseManager();
      }
   }
}
