/*
 * Runs shared presentation sessions called topics: a presenter creates a password-protected topic
 * and points every joined viewer's browser at an external address or an uploaded file, with
 * optional chat and suggestion windows. Every request reaches doGet, which picks a handler from a
 * form field or from the query string, and each handler writes one complete HTML page, usually a
 * frameset or a frame that reloads itself on a JavaScript timer. Two instance tables hold all
 * state: conf, filled once in init from the configuration file, and slides, which maps each topic
 * name to its own table of password, current address, previous address, chat vector and upload
 * entries (original name to stored path). Viewers keep polling clientPage and refreshChat, which
 * compare the stored current address or message ids with what the browser last saw and redraw only
 * on change.
 */
package com.lanbetra.slide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * One servlet instance serves every topic, so slides, each topic table and each chat vector are
 * shared by concurrent request threads; Hashtable and Vector lock each single call, and the chat
 * vectors are also locked as a whole while they are trimmed or read.
 */
public class SlideServlet extends HttpServlet

{    

public static Object forLock=new Object();
/**
 * Lock held while getId builds an id and while logData and logData1 append to a log file, so two
 * threads never write into the same log at once.
 */
public static Object SessionIdLock=new Object();

/**
 * Number of random digits getId appends to the millisecond time; with a 13-digit time the id has
 * 19 digits, which still fits in a long for the comparisons in refreshChat.
 */
private final static int HOW_LONG=6;
/**
 * Bounds for makeDelay: the generated JavaScript loop runs at least CLIENT_DELAY1 and fewer than
 * CLIENT_DELAY1+CLIENT_DELAY2 iterations, so between 20000 and 45000.
 */
private final static int CLIENT_DELAY1=20000, CLIENT_DELAY2=25000;
private static final String VERSION="ver. 3.0";
private static final String CPR
="&nbsp;&copy;&nbsp;<a href=mailto:info@examplesoft.example>Examplesoft</a>&nbsp;";
/**
 * Defaults that readConfig stores for absent keys. The timeout defaults are already in
 * milliseconds, while configured timeouts are read as seconds and multiplied by 1000. A chat or
 * mode value equal to "0" means that feature is off, and frame defaults are row or column lists
 * spliced into framesets.
 */
private static final String DEFBGCOLOR="#FFFFFF", DEFFORECOLOR="#000000",
 DEFFORECOLOR1="#FF0000", DEFTITLE="Examplesoft slide",
DEFTIMEOUT="15000", DEFTIMEOUT1="10000", DEFWINDOW="0", DEFCHAT="0",
DEFENCODING="ISO-8859-1", DEFMESSAGES="30", DEFMODE="0", DEFDHTML="1", DEFMSGLEN="35",
DEFFASTCLICK="0",
DEFCHATWINDOW1="width=530,height=400,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30",
DEFCHATWINDOW2="width=630,height=400,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30",
        DEFFRAME1="65%,35%", DEFFRAME2="80,*", DEFFRAME3="80%,20%",
        DEFPAGES="0",
        DEFLOGOUT="0";
/**
 * Request parameter names and action values as they appear in generated forms and links; a value
 * changed here must stay unique, because doGet and getFromQuery match them by plain string
 * comparison. PASSWORD, CURRENT and PREV are also keys inside each topic table, next to upload
 * names.
 */
private static final String 
 DICTIONARY="lbldctnr",
 PASSWORD="pass", PASSWORD1="pass1", TOPIC="tpc", 
 TOPIC1="tpc1", ACTION="wrk", DELETE="dlt", CURRENT="crt", CLIENT="clnt",
 PREV="prev",   UP="up", UP1="up1", SUP="sup",MIDDLE="mddl", DOWN="dwn", DOWN1="dwn1",
 EMPTY1="empt1", EMPTY2="empt2", EMPTY3="empt3", EMPTY4="empt4",
 GO="go", GO1="go1", CLEAR="clr", FNAME="fname", 
 SCRIPT="scrpt", JOIN="jn", CREATE="create", REENTER="rntr", CLOSE="close",
 HOSTFILE="hstfl", HOSTFILE1="hstfl1", REALNAME="rlnm",
 REFRESHCHAT="rfrcht", INPUTCHAT="inptcht", INPUTCHAT1="inptcht1", INITCHAT="intcht",
EMPTYCHAT="mptcht", EMPTYMAINCHAT="mptmncht",
CHATMESSAGE="chtmsg", CHAT1="chat1", SUGGEST="sgst", SUGGEST1="sgst1",
SCRIPTFILENAME="scrptflnm01", FICT="fct";

/**
 * Keys read from the configuration file. CHAT, MODE and SCRIPTFILE double as action values in
 * doGet, and CHAT is also the key of the chat vector inside a topic table, so getFromHash and
 * clearFiles skip it when they treat entries as uploads.
 */
private static final String DEFADMIN="welcome",
  // a configuration file keys :
  BGCOLOR="bgcolor", FORECOLOR="forecolor", FORECOLOR1="forecolor1", 
  BASE="dir", BASE1="dir1",
  TITLE="title",  SIZE="size", FACE="face", HEAD="header", ADMIN="admin", 
  FASTCLICK="fastclick", // indicates a user does not need to press "Go" but only choose
  // a file from select menu 
  CONFIG="config", TIMEOUT="timeout", TIMEOUT1="timeout1", WINDOW="window", CHAT="chat",
  ENCODING="encoding", MESSAGES="messages", MODE="mode", DHTML="dhtml",
  MSGLEN="msglen", CHATWINDOW1="chatwindow1", CHATWINDOW2="chatwindow2",
  LOGOUT="logout", // indicates the logout button
  SCRIPTFILE="script", // full path of script file: [path/]name 
  LOG="log", CHATLOG="chatlog", TRANSLATION="translation", PAGES="pages",
  FRAME1="frame1", FRAME2="frame2", FRAME3="frame3";

/**
 * Defaults only; init replaces both with the platform values before readConfig runs. They are
 * static, so every instance of the servlet sees the same values.
 */
private static String NEWLINE="\n";
private static String separator="/";

    // a working hashtable for all slides
    private Hashtable slides;
    /**
     * Holds configuration-file keys plus entries added by readConfig: CONFIG (the file path),
     * BASE1 (the raw work directory for error messages) and DICTIONARY (a nested Hashtable of
     * labels). Every other value is a String.
     */
    private Hashtable conf; // keeps all configuration data

    /**
     * Builds conf and slides, then deletes every file in the work directory, because topic tables
     * start empty after a restart and files uploaded earlier can no longer be reached through any
     * topic.
     */
    public void init (ServletConfig config) throws ServletException

    { super.init(config);
      // Set before readConfig, which appends separator to the work directory, and before any path
      // built later from base_dir plus an id.
      NEWLINE=System.getProperty("line.separator");
      separator=System.getProperty("file.separator");
      String work_dir;
      
      conf=new Hashtable();
      slides=new Hashtable(); // keeps servlet's working hash table

      // get configuration file: analyze possible initial parameters of servlet

      String config_file=null;
      // Without this init parameter conf stays empty and every request gets the error page in
      // doGet; readConfig always fills defaults, so conf can be empty only in that case.
      if ((config_file=getInitParameter(CONFIG))!=null)
      { readConfig(config_file, conf);
      }

      // delete files and works
      if ((work_dir=(String )conf.get(BASE))!=null)
      { try
        { String[] ll=(new File(work_dir)).list();
          // Any exception here, including one from a directory that cannot be listed, is caught
          // and ignored, so init still succeeds.
          for (int i=0; i<ll.length; i++)
          { (new File(work_dir, ll[i])).delete();
          }
        } catch (Exception e)
        { }
      }
    }

    /**
     * POST and GET share one dispatcher, so every form may use either method.
     */
    public void doPost (HttpServletRequest req, HttpServletResponse res)
          throws ServletException, IOException
    { doGet(req, res);
    }

    /**
     * The action is taken from the form field only when the query string is empty; otherwise it
     * comes from the "wrk=" part of the query string. Multipart uploads carry their action, topic
     * and mode in the query string because their body is read by hand in uploadFile, not through
     * getParameter. Requests with no recognised action fall through to the login page.
     */
    public void doGet (HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
      { String action="", topic="", url="", script_file_name=null;

      // The request URL without its query part is the target for every generated form and link, so
      // all frames talk back to this same servlet.
      String base_url=HttpUtils.getRequestURL(req).toString();
      int pos;
      if ((pos=base_url.indexOf("?"))>0) base_url=base_url.substring(0, pos);
      String param=req.getQueryString();
      if (param==null) param="";

      // Reached only when init had no configuration parameter.
      if (conf.size()==0)
      { PrintWriter out= res.getWriter();
        res.setContentType("text/html");
        errorMessage("<br><br>Could not get an initial parameter with configuration file!",
         out);
        return;        
      }

      // BASE is missing either because the file has no dir entry or because readConfig removed it
      // after the directory could not be listed; BASE1 tells the two cases apart.
      if (conf.get(BASE)==null)
      { PrintWriter out= res.getWriter();
        res.setContentType("text/html");
        if (conf.get(BASE1)==null)
        { errorMessage("<br><br>Could not get work directory from your configuation file "
	   +conf.get(CONFIG)+"!", out);
        } else
        { errorMessage("<br><br>Could not read work directory "
	   +conf.get(BASE1)+" !", out);
        }
        return;
      }

      if (param.length()==0)
      { action=req.getParameter(ACTION);
      }

      // a typical situation at the first time of execution
      if (action==null) action="";

      // adminPage checks the password itself and shows the login page on a mismatch.
      if (action.equals(ADMIN))
      { // we are in the admin page
        adminPage(req.getParameter(PASSWORD), base_url, req, res);
        return;
      }

      // Re-entering needs the topic's password; on success topicPage stores this topic's table in
      // the session, which later allows LOGOUT from this browser.
      if (action.equals(REENTER))
      { // we are in the enter, joining page
        topic=decodeString(req.getParameter(TOPIC), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        String passwd=req.getParameter(PASSWORD);
        Hashtable init_slide=null;
        if ((init_slide=(Hashtable )slides.get(topic))==null)
        { loginPage(base_url, req, res);
        } else
        { if (passwd.equals(init_slide.get(PASSWORD)))
          { topicPage(topic, base_url, req, res);
          } else 
          { loginPage(base_url, req, res);
          }
        }
        return;
      }

      // Closing only drops the topic table; unlike deleteTopic it does not call clearFiles, so
      // uploads stay in the work directory until the next init.
      if (action.equals(CLOSE))
      { topic=decodeString(req.getParameter(TOPIC), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        String passwd=req.getParameter(PASSWORD);
        Hashtable init_slide=null;
        if ((init_slide=(Hashtable )slides.get(topic))==null)
        { loginPage(base_url, req, res);
        } else
        { if (passwd.equals(init_slide.get(PASSWORD)))
          { slides.remove(topic);
          }
          loginPage(base_url, req, res);
        }
        return;
      }

      if (action.equals(CREATE))
      { // we are in the start page
        String passwd=req.getParameter(PASSWORD);
        String passwd1=req.getParameter(PASSWORD1);
        topic=decodeString(req.getParameter(TOPIC1), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        // Both passwords are trimmed before comparing, so two blank fields match and create a
        // topic with an empty password; the trimmed topic becomes the slides key.
        String passwdt=passwd.trim(), passwdt1=passwd1.trim(), topict=topic.trim();
        if (passwdt1.equals(passwdt) && topict.length()>0)
        { newTopicPage(topict, passwdt, base_url, req, res);
        } else
        { loginPage(base_url, req, res);
        }
        return;
      }

      // deleteTopic verifies the admin password kept in the session before removing anything.
      if (action.equals(DELETE))
      { // delete slide(s) or shows current ones
        deleteTopic(base_url, req, res);
        return;
      }

      // Deletes the topic's uploaded files so the next upload of the same name is stored again;
      // the reply goes to the hidden UP frame that the control form targets.
      if (action.equals(CLEAR))
      { topic=decodeString(req.getParameter(TOPIC1), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        clearCache(topic, res);
        return;
      }

      // FNAME is either an upload name or an address; MODE is set only by the suggestion window,
      // and the script name is used only for logging.
      if (action.equals(GO))
      { // get the file
        topic=decodeString(req.getParameter(TOPIC1), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        String file=req.getParameter(FNAME);
        String m=req.getParameter(MODE);
        script_file_name=req.getParameter(SCRIPTFILENAME);
        goPage(topic, file, m, base_url, script_file_name, res);
        return;
      }

      // Only reachable when the logout config key is "1", since otherwise the control panel posts
      // an unknown action.
      if (action.equals(LOGOUT))
      { topic=decodeString(req.getParameter(TOPIC1), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        // Compares object identity with the table stored in the session by topicPage, so only a
        // browser that created or re-entered this topic can remove it; the files are not cleared
        // here.
        if (slides.get(topic)==req.getSession().getAttribute(TOPIC+topic)) slides.remove(topic);
        loginPage(base_url, req, res);
        return;
      }

      if (action.equals(JOIN))
      { topic=decodeString(req.getParameter(TOPIC), req.getCharacterEncoding(),(String )conf.get(ENCODING));
        joinTopic(topic, base_url, res);
        return;
      }

      // getFromQuery looks for "wrk=" anywhere in the query string and URL-decodes the value up to
      // the next '&'.
      String work=getFromQuery(param, ACTION+"=");
      // Blank page, used for hidden frames and as the initial content of the UP and SUP frames.
      if (work.equals(EMPTY1))
      { upTopicFrame(res);
        return;
      }

      // Initial page of the presenter's MIDDLE frame and the viewer's UP1 frame; it jumps straight
      // to GO1 when the topic already has a current address.
      if (work.equals(EMPTY2))
      { middleTopicFrame(base_url, getFromQuery(param, TOPIC+"="), res);
        return;
      }

      // Presenter control panel without a loaded script; acceptScript and acceptScriptFile call
      // the same method with a script path.
      if (work.equals(EMPTY3))
      { downTopicFrame(getFromQuery(param, TOPIC+"="), base_url, null, res);
        return;
      }
      // Set by clientPage when a viewer's topic has closed; middleTopicFrame then prints the
      // closed message.
      if (work.equals(EMPTY4))
      { middleTopicFrame(base_url, getFromQuery(param, TOPIC+"="), res);
        return;
      }

      // Multipart upload of a script file, used only when no script location is configured.
      if (work.equals(SCRIPT))
      { acceptScript(getFromQuery(param, TOPIC+"="), base_url, req, res);
        return;
      }

      // Viewer polling frame; CURRENT carries the address the viewer last saw.
      if (work.equals(CLIENT))
      { // show a page to all the users who have joined the topic
        clientPage(getFromQuery(param, TOPIC+"="), getFromQuery(param, CURRENT+"="), base_url, res);
        return;
      }

      // Multipart upload of a file to share; MODE is "1" from the suggestion window and absent
      // from the presenter panel.
      if (work.equals(HOSTFILE))
      { acceptHostFile(getFromQuery(param, TOPIC+"="), getFromQuery(param, MODE+"="), base_url, req, res);
        return;
      }

      // Streams a stored upload; FNAME is the stored path relative to the work directory.
      if (work.equals(HOSTFILE1))
      { showHostFile(getFromQuery(param, TOPIC+"="), getFromQuery(param, FNAME+"="), res);
        return;
      }

      // Frameset showing the topic's current address, loaded into MIDDLE for the presenter and UP1
      // for viewers.
      if (work.equals(GO1))
      { duplicateFrame(getFromQuery(param, TOPIC+"="),  base_url, res);
        return;
      }

      // Presenter chat window, whose input frame sends messages as Owner; CHAT1 below is the
      // viewer window, with a From field.
      if (work.equals(CHAT))
      { mainChat(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      if (work.equals(CHAT1))
      { mainChat1(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      // Input frame for the presenter chat window; INPUTCHAT1 is the viewer's version.
      if (work.equals(INPUTCHAT))
      { inputChat(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      if (work.equals(INPUTCHAT1))
      { inputChat1(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      // Hidden frame of the chat window that keeps polling for new messages.
      if (work.equals(REFRESHCHAT))
      { refreshChat(getFromQuery(param, TOPIC+"="), getFromQuery(param, CURRENT+"="),
         base_url, res);
        return;
      }

      if (work.equals(EMPTYCHAT))
      { emptyChat(res);
        return;
      }

      if (work.equals(EMPTYMAINCHAT))
      { emptyMainChat(res);
        return;
      }

      // Target of the chat input forms; the reply lands in the hidden emptychat frame.
      if (work.equals(CHATMESSAGE))
      { addChatMessage(req, res);
        return;
      }

      // Sidebar column for viewers, present only when chat or suggestions are enabled.
      if (work.equals(INITCHAT))
      { initChat(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      // SUGGEST opens the suggestion window and SUGGEST1 is its form frame.
      if (work.equals(SUGGEST))
      { mainSuggest(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      if (work.equals(SUGGEST1))
      { mainSuggest1(getFromQuery(param, TOPIC+"="), base_url, res);
        return;
      }

      // Script chosen from the configured location; configuredScriptFile returns null for any path
      // outside it, and the panel then shows no slide list.
      if (work.equals(SCRIPTFILE))
      { acceptScriptFile(getFromQuery(param, TOPIC+"="), base_url, req, res);
        return;
      }

      // all other options
      loginPage(base_url, req, res);
    }

    /**
     * Viewer sidebar with links that call openchat() or suggest(), both defined in the script
     * written here. Each link appears only for an enabled feature, and Exit reloads the whole
     * window at the servlet's base URL, which shows the login page.
     */
    private void initChat(String t, String url, HttpServletResponse response) throws IOException
    { String chm=(String )conf.get(CHAT), mode=(String )conf.get(MODE);
      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<body bgcolor=\"D3D3D3\">");
      out.print("<style type=\"text/css\">");
      out.print(" a { text-decoration:none }");
      out.println("</style>");
      out.println("<script language=\"JavaScript\">");
      // Viewers get CHAT1, whose input frame asks for a sender name, and the CHATWINDOW2 size.
      if (!chm.equals(DEFCHAT))
      { out.println(mainChatScript(CHAT1, (String )conf.get(CHATWINDOW2), url,
         t, (String )conf.get(CHAT)));
      }
      if (!mode.equals(DEFMODE))
      { out.println(mainSuggestScript(SUGGEST, url, t));
      }
      out.println("</script>");
      out.println("<table width=\"100%\" border=\"0\">");
      if (!chm.equals(DEFCHAT))
      { out.println("<tr><td nowrap><a href=\"javascript:openchat();\">Chat</a></td></tr>");
      }
      if (!mode.equals(DEFMODE))
      { out.println("<tr><td nowrap><a href=\"javascript:suggest();\">Suggest</a></td></tr>");
      }
      out.println("<tr><td nowrap><a href=\""+url+"\" target=_top>Exit</a></td></tr>");
      out.println("</table>");
      out.println("</body>");
      out.println("</html>");
      out.flush();
      out.close();      
    }

    /**
     * Placeholder for the hidden emptychat frame, which receives the chat form posts.
     */
    private void emptyChat(HttpServletResponse response) throws IOException
    { response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(getFont(conf));
        out.println("&nbsp;");
        out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Initial content of the mainchat frame. It defines ff(s), which refreshChat calls to put a
     * new line at the top of the "chat" paragraph, so the newest message shows first in that mode.
     */
    private void emptyMainChat(HttpServletResponse response) throws IOException
    { response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<head>");
      out.println("<script language=\"JavaScript\">");
      // Relies on the document.all collection to find the paragraph by id.
      out.println("function ff(s)");
      out.println("{ s0=document.all.tags(\"p\").item(\"chat\").innerHTML;");
      out.println("  document.all.tags(\"p\").item(\"chat\").innerHTML=s+\"<br>\"+s0; }");
      out.println("</script>");
      out.println("</head>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(getFont(conf));
        out.println("<p id=\"chat\">");
        out.println("</p>");
        out.println("&nbsp;");
        out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Stores one chat line in the topic's chat vector. Each entry is a five-element Vector [id,
     * Date, sender, "all", text]; composeMessage and refreshChat read it by those positions.
     * Sender and text are re-decoded with the configured encoding and HTML-escaped before storage,
     * and the optional chat log gets the escaped text.
     */
    private void addChatMessage(HttpServletRequest req, HttpServletResponse response) throws IOException
    { String enc=(String )conf.get(ENCODING), charset=req.getCharacterEncoding();
      String topic=decodeString(req.getParameter(TOPIC), charset, enc);
      String cl=req.getParameter(CLIENT), ms=req.getParameter(CHATMESSAGE);
      String cl1=null, ms1=null;
      String log_file=(String )conf.get(CHATLOG);
      Hashtable init_slide=(Hashtable )slides.get(topic);
      Vector ms_vct=null, ch_vct=null;
      
      // readConfig keeps the configured string only when it parses as a positive integer,
      // otherwise replaces it with "30", so this parse always has a number.
      int how_many_messages=Integer.parseInt((String )conf.get(MESSAGES));

      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      if (init_slide!=null)
      { cl1=decodeString(cl, charset, enc);
        cl1=prepareMsg(cl1);
        // A blank or all-space sender name is stored as "unknown".
        if (cl1.length()==0) cl1="unknown";
        ms1=decodeString(ms, charset, enc);
        ms1=prepareMsg(ms1);
        // A message that is empty after trimming is not stored, but the input field is still
        // cleared below.
        if (ms1.length()!=0)
        { // create new message
          ms_vct=new Vector();
          ms_vct.addElement(getId());
          ms_vct.addElement(new Date());
          ms_vct.addElement(cl1);
          ms_vct.addElement("all"); // for all
          ms_vct.addElement(ms1);
          if (log_file!=null) 
          { logData1(topic, log_file, cl1, ms1);
          }
          // The vector exists only if chat was enabled when newTopicPage created the topic.
          ch_vct=(Vector )init_slide.get(CHAT);
          synchronized(ch_vct)
          { // add message to the end of vector
            // Drops oldest messages until the count is at most the limit, then appends, so the
            // vector holds at most limit+1 entries: with 30 and 31 stored, one is removed and the
            // new one makes 31 again.
            for (; ch_vct.size()>how_many_messages; ch_vct.removeElementAt(0));
            ch_vct.addElement(ms_vct);
          }
        } // end of eliminating empty message
        // Targets the inputchat frame by the name given in mainChat and mainChat1, so renaming
        // that frame breaks clearing and refocusing.
        out.println("<script language=\"JavaScript\">");
        out.println("parent.inputchat.document.forms[0].chtmsg.value='';");
        out.println("parent.inputchat.document.forms[0].chtmsg.focus();");
        out.println("</script>");
      }
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Presenter chat input; the sender is fixed as "Owner", which composeMessage shows in the
     * FORECOLOR1 colour.
     */
    private void inputChat(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);
      String font_tag=getFont(conf);
      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(font_tag);
      if (init_slide==null)
      { out.println("&nbsp;");
      } else
      { out.println("<form method=post action=\""+url+"?"+ACTION+"="
	+CHATMESSAGE+"\" target=emptychat>");
        // The topic goes into an HTML attribute, so it is escaped; addChatMessage decodes it and
        // looks the table up by the unescaped name.
        out.println("<input type=hidden name=\""+TOPIC+"\" value=\""+prepareMsg(t)+"\">");
        out.println("<input type=hidden name=\""+CLIENT+"\" value=\"Owner\">");
        out.println("<center>");
        out.println("<table width=\"100%\" border=\"0\">");
        out.println("<tr><td nowrap><input type=\"text\" size=\"40\" name=\""+CHATMESSAGE
	  +"\">&nbsp;&nbsp;<input type=submit value=\"Send\"></td></tr>");
        out.println("</table>");
        out.println("</center>");
        out.println("</form>");
      }
      out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Viewer chat input with a free sender name; msglen sets the width of the message field.
     */
    private void inputChat1(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);
      String font_tag=getFont(conf);
      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(font_tag);
      if (init_slide==null)
      { out.println("&nbsp;");
      } else
      { out.println("<form method=\"post\" action=\""+url+"?"+ACTION+"="
	+CHATMESSAGE+"\" target=emptychat>");
        out.println("<input type=\"hidden\" name=\""+TOPIC+"\" value=\""+prepareMsg(t)+"\">");
        out.println("<center>");
        out.println("<table width=\"100%\" border=\"0\">");
        out.println("<tr><td nowrap>From:<input type=\"text\" size=\"10\" name=\""+CLIENT
	  +"\">&nbsp;&nbsp;Msg:<input type=text size=\""+conf.get(MSGLEN)
	  +"\" name=\""+CHATMESSAGE
	  +"\">&nbsp;&nbsp;<input type=submit value=\"Send\"></td></tr>");
        out.println("</table>");
        out.println("</center>");
        out.println("</form>");
      }
      out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Hidden polling frame of a chat window. crt is the id of the last message already shown. Each
     * load writes script for every stored message with a larger id, then schedules a reload
     * carrying the id of the last message in the vector.
     */
    private void refreshChat(String t, String crt, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);
      Vector ms_vct=null, chat_vct=null;
      String font_tag=getFont(conf), lastcrt="";
      long last_mess=0;
      boolean line_added=false;
      // True when the configured dhtml value is "0": messages are then written with
      // document.writeln and the window scrolls; with the default "1" they go through ff() from
      // emptyMainChat.
      boolean dhtml_mode=conf.get(DHTML).equals("0");
      
      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(font_tag);
      if (init_slide==null)
      { out.println("&nbsp;");
      } else
      { chat_vct=(Vector )init_slide.get(CHAT);
        // On the very first load crt is empty, nothing is written and the reload goes out quickly
        // with CURRENT=0, so the second load shows every stored message.
        if (crt.length()==0)
        { last_mess=0;
        } else
        { last_mess=Long.parseLong(crt);
        }
        out.println("<script language=\"JavaScript\">");
        out.println("var pp=parent.mainchat.window;");
        // lastcrt is set from every message in the loop, not only new ones, so after the loop it
        // holds the id of the newest stored message and the next poll starts from there.
        if (crt.length()>0)
        { synchronized(chat_vct)
          { for (int i=0; i<chat_vct.size(); i++)
            { // write messages newer than the last one shown
              ms_vct=(Vector )chat_vct.elementAt(i);
              lastcrt=(String )ms_vct.elementAt(0);
              // Ids are a millisecond time followed by six digits, so comparing them as longs
              // orders messages by creation time; ids made in the same millisecond differ only in
              // their random digits.
              if (Long.parseLong(lastcrt)>last_mess)
              { line_added=true;
                if (dhtml_mode)
                { // write one message
                  out.println("parent.mainchat.window.document.writeln('"+font_tag
	          +"<br>"+composeMessage(ms_vct)
	          +"</font>');");
                } else
                { out.println("pp.ff('"+font_tag+composeMessage(ms_vct)
	          +"</font>');");
                }
              } // end of finding new messages
            } // end of looping thru messages
          } // end of synchronizing
          // Only the writeln mode needs an explicit scroll, since ff() puts new lines at the top.
          if (line_added && dhtml_mode)
          { out.println("parent.mainchat.window.scroll(0,600);");
          }
        } // end of hanndling any messages

        // create a set of functions to refresh main-chat area
        out.println("function fun()");
        out.println("{");
        // next we will organize a call of this servlet again with same parameters
        // and a current up to date message
        out.print("location.href='"+url+"?"+ACTION+"="+REFRESHCHAT+"&"+TOPIC+"="+URLEncoder.encode(t));
        // With no messages lastcrt stays empty and the next poll repeats CURRENT=0, showing any
        // later message as new.
        if (lastcrt.length()!=0)
        { out.print("&"+CURRENT+"="+lastcrt);
        } else
        { out.print("&"+CURRENT+"=0");
        }
        out.println("';");
        out.println("}");
        // First reload after 500 ms; later ones after TIMEOUT1 milliseconds (configured seconds
        // times 1000, default 10000).
        if (crt.length()==0)
        { // next time is sooner
          out.println("setTimeout(\"fun()\",500);");
        } else
        { out.println("setTimeout(\"fun()\","+conf.get(TIMEOUT1)+");");
        }
        out.println("</script>");
      }
      out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Presenter chat window. FRAME3 supplies the first two row sizes, so the default "80%,20%"
     * plus ",*,*" gives four rows for mainchat, inputchat and two zero-height frames, emptychat
     * and hiddenchat; those names are referenced by the scripts from addChatMessage and
     * refreshChat.
     */
    private void mainChat(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);

      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      if (init_slide==null)
      { out.println("<br>Topic:"+prepareMsg(t)+" is closed");
      } else
      { out.println("<head>");
        out.println("<title>Chat:"+conf.get(TITLE)+":"+prepareMsg(t)+"</title>");
        out.println("</head>");
        out.println("<frameset rows=\""
         +conf.get(FRAME3)+",*,*\" border=0>");
        out.println("<frame name=\"mainchat\" src=\""+url+"?"
         +ACTION+"="+EMPTYMAINCHAT+"\">"+NEWLINE);
        out.println("<frame name=\"inputchat\" src=\""+url+"?"
         +ACTION+"="+INPUTCHAT+"&"+TOPIC+"="+URLEncoder.encode(t)+"\">"+NEWLINE);
        out.println("<frame name=\"emptychat\" src=\""+url+"?"
         +ACTION+"="+EMPTYCHAT+"\">"+NEWLINE);
        out.println("<frame name=\"hiddenchat\" src=\""+url+"?"
         +ACTION+"="+REFRESHCHAT+"&"+TOPIC+"="+URLEncoder.encode(t)+"\">"+NEWLINE);
        out.println("</frameset>");
      }
      out.println("</html>");
      out.flush();
      out.close();      
    }

    /**
     * Same frameset as mainChat except that the input frame asks for a sender name.
     */
    private void mainChat1(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);

      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      if (init_slide==null)
      { out.println("<br>Topic:"+prepareMsg(t)+" is closed");
      } else
      { out.println("<head>");
        out.println("<title>Chat:"+conf.get(TITLE)+":"+prepareMsg(t)+"</title>");
        out.println("</head>");
        out.println("<frameset rows=\""
         +conf.get(FRAME3)+",*,*\" border=0>");
        out.println("<frame name=\"mainchat\" src=\""+url+"?"
         +ACTION+"="+EMPTYMAINCHAT+"\">"+NEWLINE);
        out.println("<frame name=\"inputchat\" src=\""+url+"?"
         +ACTION+"="+INPUTCHAT1+"&"+TOPIC+"="+URLEncoder.encode(t)+"\">"+NEWLINE);
        out.println("<frame name=\"emptychat\" src=\""+url+"?"
         +ACTION+"="+EMPTYCHAT+"\">"+NEWLINE);
        out.println("<frame name=\"hiddenchat\" src=\""+url+"?"
         +ACTION+"="+REFRESHCHAT+"&"+TOPIC+"="+URLEncoder.encode(t)+"\">"+NEWLINE);
        out.println("</frameset>");
      }
      out.println("</html>");
      out.flush();
      out.close();      
    }

    /**
     * Suggestion window: the first frame takes all the height and holds the forms, and the
     * zero-height SUP frame receives their posts; goPage answers those posts by closing this
     * window.
     */
    private void mainSuggest(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);

      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      if (init_slide==null)
      { out.println("<br>Topic:"+prepareMsg(t)+" is closed");
      } else
      { out.println("<head>");
        out.println("<title>Suggest:"+conf.get(TITLE)+":"+prepareMsg(t)+"</title>");
        out.println("</head>");
        out.println("<frameset rows=\"100%,*\" border=\"0\">");
        out.println("<frame name=\"suggested\" src=\""+url+"?"
         +ACTION+"="+SUGGEST1+"&"+TOPIC+"="+URLEncoder.encode(t)+"\">\n");
        out.println("<frame name=\""+SUP+"\" src=\""+url+"?"
         +ACTION+"="+EMPTY1+"\">\n");
        out.println("</frameset>");
      }
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Form frame of the suggestion window. Both forms send mode "1", so goPage and acceptHostFile
     * close the window instead of redrawing the presenter's MIDDLE frame.
     */
    private void mainSuggest1(String t, String url, HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);
      String font_tag=getFont(conf);

      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      if (init_slide==null)
      { out.println("<br>Topic:"+prepareMsg(t)+" is closed");
      } else
      { out.println("<body>");
        out.println(font_tag);
        // create the first form
        out.println("<form method=\"post\" action=\""+url+"\" target=\""+SUP
	 +"\">");
        // A plain form, so doGet reads these hidden fields with getParameter because the query
        // string is empty.
        out.println("<input type=hidden name=\""+ACTION+"\" value=\""+GO+"\">");
        out.println("<input type=hidden name=\""+TOPIC1+"\" value=\""+prepareMsg(t)+"\">");
        out.println("<input type=hidden name=\""+MODE+"\" value=\""+"1"+"\">");
        // create a top frame for remote super user
        out.println("<table width=\"100%\" border=\"0\">");
        out.println("<tr><td nowrap width=\"60%\">"+font_tag);
        out.print("URL:&nbsp;<input type=\"text\" name=\""+FNAME
	  +"\" size=\"40\"");
        String value=null;
        // Prefills only external addresses; links to stored uploads contain "fname=" and are left
        // out.
        if ((value=(String )init_slide.get(CURRENT))!=null
	  && value.indexOf(FNAME+"=")<0)
        { out.print(" value=\""+value+"\"");
        }
        out.println("></font></td>");
        out.println("<td nowrap>"+font_tag
	  +"<input type=submit value=\""+"Go"+"\"></font></td>");
        out.println("</tr></table></form>");
        out.println("<table width=\"100%\" border=\"0\">");
        // create the second form for file
        out.println("<tr>");
        // Multipart form, so topic and mode travel in the query string where getFromQuery reads
        // them.
        out.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\""+url+"?"+
         ACTION+"="+HOSTFILE+"&"+TOPIC+"="+URLEncoder.encode(t)+"&"+MODE+"="+"1"
	 +"\" target=\""+SUP
	 +"\">");
        out.println("<td nowrap align=\"right\">"+font_tag+"File:</font></td>");
        out.print("<td nowrap>"+font_tag+
         "<input type=\"file\" name=\""+FNAME+
         "\">&nbsp;&nbsp;");
        out.println("<input type=\"submit\" value=\""+"Read"+"\"></font></td></form></tr></table>");
        out.println("</font>");
        out.println("</body>");
      }
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Frameset whose first frame loads the topic's current address directly and whose second frame
     * is blank; with no topic or no address the first frame is blank too.
     */
    private void duplicateFrame(String t, String url, HttpServletResponse response) throws IOException
    { PrintWriter out=response.getWriter();
      Hashtable init_slide=(Hashtable )slides.get(t);
      String address=null;
      if (init_slide!=null)
      { address=(String )init_slide.get(CURRENT);
      }
      response.setContentType("text/html");
      // "100%,*" gives the second frame no height, so only the shared address is visible.
      out.println("<frameset rows=\"100%,*\" border=\"0\">");
      if (address==null)
      { out.println("<frame src=\""+url+"?"+ACTION+"="+EMPTY1+"\">");
      } else
      { out.println("<frame src=\""+address+"\">");
      }
      out.println("<frame src=\""+url+"?"+ACTION+"="+EMPTY1+"\">");
      out.println("</frameset>");
      out.flush();
      out.close();
    }

    /**
     * uploadFile returns {original name, stored path}; the stored path is "" when the topic is
     * closed. An empty mode becomes null, which goPage treats as the presenter flow.
     */
    private void acceptHostFile(String t, String mode, String url, HttpServletRequest req,
     HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(t);
      String[] read_text=uploadFile(req, t);
      if (init_slide!=null)
      { init_slide.put(read_text[0], read_text[1]);
      }
      // goPage receives the original name and looks it up in the topic table to find the stored
      // path.
      goPage(t, read_text[0], mode.length()==0? null : mode, url, req.getParameter(SCRIPTFILENAME),
       response);
    }

    /**
     * Serves an upload only when its stored path is a value in the topic's table; the matching
     * key, the original upload name, drives the content type and the file name in the header.
     */
    private void showHostFile(String topic, String file, HttpServletResponse response) throws IOException
    { String file_name=null, content_type;
      OutputStream out;
      String base_dir=(String )conf.get(BASE), allfile;
      // file is the stored path minus the work directory, as built by goPage, so prefixing BASE
      // gives the full path back.
      allfile=base_dir+file;

      Hashtable init_slide=(Hashtable )slides.get(topic);
      // Reverse lookup by value, since the table maps names to paths.
      if (init_slide!=null)
      { file_name=getFromHash(init_slide, allfile);
      }
      if (file_name==null)
      { // return an empty page
        response.setContentType("text/html");
        PrintWriter out1=response.getWriter();
        out1.println("<html>");
        out1.println("<br>Could not show this file");
        out1.println("</html>");
        out1.flush();
        out1.close();
      } else
      { content_type=getContentType(file_name);
        out=response.getOutputStream();
        response.setContentType(content_type);
        // Non-text types get a Content-disposition header: attachment when window is "1", inline
        // otherwise. The file name comes from the last path part of the original upload name.
        if (!IsTextType(content_type))
        { if (conf.get(WINDOW).equals("1"))
          { response.setHeader("Content-disposition",
	      "attachment;filename="+getFileName(file_name));
          } else
          { response.setHeader("Content-disposition",
	      "inline;filename="+getFileName(file_name));
          }
        }
        dumpFile(allfile, out);
        out.flush();
        out.close();
      }
    }

    /**
     * Exact matches only; getContentType maps HTML-like extensions to text/plain, so those uploads
     * are shown as plain text.
     */
    private boolean IsTextType(String tp)
    { if (tp.equals("text/html")) return true;
      if (tp.equals("text/plain")) return true;
      if (tp.equals("text/xml")) return true;
      return false;
    }

    /**
     * Keeps the part after the last backslash, falling back to the last slash when there is none
     * or it is the final character: "C:\d\a.pdf" gives "a.pdf", "a/b\" gives "b\", and a name with
     * neither separator is returned unchanged.
     */
    private String getFileName(String fl)
    { int j=fl.lastIndexOf("\\");
      if (j<0 || j>=(fl.length()-1)) j=fl.lastIndexOf("/");
      if (j>=0 && j<(fl.length()-1)) return fl.substring(j+1);
      return fl;
    }

    /**
     * Returns the first key, in Hashtable order, whose value equals the given path, skipping the
     * chat vector; null when no upload matches.
     */
    private String getFromHash(Hashtable init_slide, String what)
    { String key, ret=null;
      Enumeration e=init_slide.keys();
      while (e.hasMoreElements())
      { key=(String )e.nextElement();
        try
        { if (!key.equals(CHAT))
          { if (what.equals(init_slide.get(key)))
            { ret=key;
              break;
            }
          }
        } catch (Exception ex)
        { continue;
        }
      }
      return ret;
    }

    /**
     * Copies the file in 4 KB chunks; on any failure it closes the input and returns false, and
     * bytes already written stay in the response.
     */
    private boolean dumpFile(String nm, OutputStream out)
    { FileInputStream input=null;
      byte[] buffer=new byte[4096];
      int z=0;
      boolean ret=true;
      try
      { input=new FileInputStream(nm);
        while ((z=input.read(buffer))!=-1)
        { out.write(buffer, 0, z);
        }
        input.close();
      } catch (Exception e)
      { ret=false;
        try
        { if (input!=null) input.close();
        } catch (IOException e1)
        { }
      }
      return ret;
    }

   /**
    * Maps the extension after the last dot, upper-cased, to a MIME type; the first matching test
    * wins, and unknown extensions get application/octet-stream.
    */
   private String getContentType(String file)
   { if (file==null) return "text/html";
     int i;
     // No dot, a dot in first place such as ".profile", or a trailing dot all give text/html.
     if ((i=file.lastIndexOf("."))<=0 || i==(file.length()-1)) return "text/html";
     String ext=file.substring(i+1).toUpperCase();

     // graphics
     if (ext.equals("GIF")) return "image/gif";
     if (ext.equals("PNG")) return "image/png";
     if (ext.equals("TIF") || ext.equals("TIFF")) return "image/tiff";
     if (ext.equals("JPG") || ext.equals("JPEG") || ext.equals("JPE")) return "image/jpeg";

     // text
     if (ext.equals("TXT") || ext.equals("JAVA") || ext.equals("C") || ext.equals("CPP") 
      || ext.startsWith("HTM")
      || ext.equals("SHTML") || ext.equals("JHTML") || ext.equals("JSP") || ext.equals("PHP")
      || ext.equals("BAT")) 
      return "text/plain";

     // audio .au and .snd
     if (ext.equals("AU") || ext.equals("SND")) return "audio/basic";

     // video .avi .mov .qt
     if (ext.equals("AVI")) return "video/avi";
     if (ext.equals("MOV") || ext.equals("QT")) return "video/quicktime";

     if (ext.equals("DVI")) return "application/x-dvi";
     if (ext.equals("Z")) return "application/x-compress";
     if (ext.equals("ZIP")) return "application/zip";
     if (ext.equals("GZ")) return "application/x-gzip";
     if (ext.equals("PS") || ext.equals("EPS") || ext.equals("AI")) return "application/postscript";
     if (ext.equals("PDF")) return "application/pdf";
     if (ext.equals("PPT")) return "application/powerpoint";
     if (ext.equals("MAN")) return "application/x-troff-man";

     // core audio & video
     if (ext.equals("MP3")) return "audio/mpeg";
     if (ext.equals("MPEG") || ext.equals("MPE") || ext.equals("MPG") || ext.equals("MPA")) 
      return "video/mpeg";
     if (ext.equals("MID") || ext.equals("MIDI")) return "audio/mid";
     if (ext.equals("MTS")) return "application/metastream";

     // video and audio rpm rtx ram rstream
     if (ext.equals("RPM")) return "audio/x-pn-realaudio-plugin";
     if (ext.equals("RTX")) return "text/richtext";
     // Any extension beginning with "RA" matches here, so "RAM" is covered by both tests.
     if (ext.equals("RAM") || ext.startsWith("RA")) return "audio/x-pn-realaudio";

     // latex
     if (ext.equals("TEX")) return "application/x-tex";
     if (ext.equals("T") || ext.equals("TR") || ext.equals("ROFF")) return "application/x-troff";
     if (ext.equals("TCL")) return "application/x-tcl";

     // video and audio
     if (ext.equals("WAV")) return "audio/wav";
     if (ext.equals("WRL")) return "x-world/x-vrml";

     // office
     if (ext.equals("DOC") || ext.equals("RTF") || ext.equals("DOT")) return "application/vnd.ms-word";
     if (ext.equals("XLS") || ext.equals("XLM") || ext.equals("XLT")) return "application/vnd.ms-excel";

     if (ext.equals("XML") || ext.equals("XSL")) return "text/xml";
     if (ext.equals("SWF")) return "application/x-shockwave-flash";

     // return a general content type
     return "application/octet-stream";
   }

    /**
     * Polling frame of a viewer (DOWN1). When the topic's current address differs from crt it
     * reloads the UP1 frame through GO1, then schedules the next poll after TIMEOUT1 milliseconds,
     * passing the address it has just seen. When the topic has closed it switches UP1 to the
     * closed message and stops polling.
     */
    private void clientPage(String t, String crt, String url, HttpServletResponse response) throws IOException

    // an url server for all those who entered a topic
    // the result of sucessful work is a link to the last address open by Owner
    // and a setTimeout command in JavaScript

    { PrintWriter out=response.getWriter();
      String address=null;
      response.setContentType("text/html");
      Hashtable init_slide=(Hashtable )slides.get(t);
      if (init_slide!=null)
      { address=(String )init_slide.get(CURRENT);
      }
      out.println("<html>");
      out.println("<script language=\"JavaScript\">");
      // On the first poll crt is empty, so any existing address causes one reload of UP1.
      if (address!=null && !address.equals(crt))
      { // here we must refresh up frame
        out.println("  parent.up1.document.location.href='"+url+"?"+ACTION+"="
          +GO1+"&"+TOPIC+"="+URLEncoder.encode(t)+"';");
      }

      if (init_slide!=null)
      { out.println(makeDelay());
        out.println("function ff() {");
        out.print("location.href='"+url+"?"+ACTION+"="+CLIENT
          +"&"+TOPIC+"="+URLEncoder.encode(t));
        if (address!=null)
        { out.print("&"+CURRENT+"="+URLEncoder.encode(address));
        }
        out.println("';");
        out.println("window.status=''; }");
        out.println("setTimeout(\"ff()\","+conf.get(TIMEOUT1)+");");
      } else
      { out.println("parent.up1.document.location.href='"+url+"?"+ACTION+"="
          +EMPTY4+"&"+TOPIC+"="+URLEncoder.encode(t)+"';");
        // Loading the blank page in place of this script ends the polling loop for this viewer.
        out.println("location.href='"+url+"?"+ACTION+"="
	  +EMPTY1+"';");
      }
      out.println("</script>");
      out.println("<body>&nbsp;</body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Iteration count is CLIENT_DELAY1 plus CLIENT_DELAY2 times a random fraction: a draw of 0.5
     * gives 20000+12500 = 32500.
     */
    private String makeDelay()
    { Random ran=new Random();
      int delay=(int )(CLIENT_DELAY1+CLIENT_DELAY2*ran.nextDouble());
      return " for (i=1; i<="+delay+"; i++) { }";
    }

    /**
     * Viewer frameset. When chat or suggestions are on, an outer column frameset (FRAME2, default
     * "80,*") adds the INITCHAT sidebar; inside, UP1 shows the content and the zero-height DOWN1
     * runs clientPage. The topic is not checked here; a closed topic shows up in those frames.
     */
    private void joinTopic(String topic, String url, HttpServletResponse response) throws IOException
    { 
      String chm=(String )conf.get(CHAT), mode=(String )conf.get(MODE);
      response.setContentType("text/html");
      PrintWriter out=response.getWriter();
      out.println("<html>");
      out.println("<head>");
      out.println("<title>"+conf.get(TITLE)+":"+prepareMsg(topic)+"</title>");
      out.println("</head>");
      // This test and the one closing the outer frameset must stay identical, or the framesets no
      // longer nest.
      if (!chm.equals(DEFCHAT) || !mode.equals(DEFMODE))
      { out.println("<frameset cols=\""+conf.get(FRAME2)+"\" border=\"1\">");
        out.println("<frame name=\"chatcolumn\" src=\""+url+"?"+ACTION+"="
	  +INITCHAT+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      }
      out.println("<frameset rows=\"100%,*\" border=\"0\">");
      out.println("<frame name=\""+UP1+"\" src=\""+url+"?"+ACTION+"="
	  +EMPTY2+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      out.println("<frame name=\""+DOWN1+"\" src=\""+url+"?"+ACTION+"="
	  +CLIENT+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      out.println("</frameset>");
      if (!chm.equals(DEFCHAT) || !mode.equals(DEFMODE))
      { out.println("</frameset>");
      }
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Handles the presenter's Go and suggestion posts. Each input of more than two characters is
     * logged, then treated either as an upload name, whose stored file becomes a HOSTFILE1 link,
     * or as an external address. The result is stored as the topic's current address, and the
     * reply script either redraws the presenter's MIDDLE frame or closes the suggestion window.
     */
    private void goPage(String topic, String file, String mode, String url,
     String script_file, HttpServletResponse response) throws IOException
    { String file1=file.trim(), allfile=null;
      String base_dir=(String )conf.get(BASE);
      String log_file=(String )conf.get(LOG);
      String log_script=script_file;
      Hashtable init_slide=(Hashtable )slides.get(topic);
 
      PrintWriter out=response.getWriter();
      response.setContentType("text/html");
      out.println("<html>");
      // Shorter input yields an empty page and leaves the current address unchanged; it also keeps
      // isFile's charAt(1) in range.
      if (file1.length()>2)
      { if (log_file!=null)
        { if (log_script==null)
          { log_script="-";
          } else if (log_script.equals(""))
          { log_script="-";
          }
          // A missing or empty script name is logged as "-".
          logData(topic, log_file, log_script, file1);
        }
        // An upload name not found in the topic table gives an empty page and no change.
        if (isFile(file1))
        { if (init_slide!=null) allfile=(String )init_slide.get(file1);
          if (allfile!=null)
          { out.println("<script language=\"JavaScript\">");
            // The fresh id in FICT makes each link unique, so showing the same file again still
            // differs from what viewers last saw and clientPage reloads them.
            setCurrent(init_slide, url+"?"+ACTION+"="+HOSTFILE1+"&"+FNAME
              +"="+allfile.substring(base_dir.length())+"&"+TOPIC+"="+URLEncoder.encode(topic)
              +"&"+FICT+"="+getId());
            // now control the behavior of the caller
            if (mode==null)
            { out.println("parent."+MIDDLE+".document.location.href='"+url
                +"?"+ACTION+"="+GO1+"&"+TOPIC+"="+URLEncoder.encode(topic)
                +"';");
            } else
            { out.println("parent.window.close();");
            }
            out.println("</script>");
          }
        } else
        { // external address
          out.println("<script language=\"JavaScript\">");
          if (!file1.toUpperCase().startsWith("HTTP://") && !file1.toUpperCase().startsWith("HTTPS://"))
          { file1="http://"+file1;
          }
          // Stored escaped, because the address is later written into HTML attributes and
          // JavaScript strings.
          if (init_slide!=null)
          { setCurrent(init_slide, prepareMsg(file1));
          }
          // A null mode means the presenter panel sent the request; the reply is written into the
          // UP frame, whose siblings are MIDDLE and DOWN.
          if (mode==null)
          { out.println("parent."+MIDDLE+".document.location.href='"+url
            +"?"+ACTION+"="+GO1+"&"+TOPIC+"="+URLEncoder.encode(topic)
            +"';");
            // Clears the URL and script fields of the control panel's first form after an external
            // address is shown; uploads leave them as they are.
            out.println("parent."+DOWN+".document.forms[0]."+FNAME+".value='';");
            out.println("parent."+DOWN+".document.forms[0]."+SCRIPTFILENAME+".value='';");
          } else
          { out.println("parent.window.close();");
          }
          out.println("</script>");
        }
      } // end of sorting addresses
      out.println("</html>");
      out.flush();
      out.close();
    }

    private boolean isFile(String file)
    { String file1=file.toUpperCase();
      if (file1.startsWith("HTTP:")) return false;
      if (file1.startsWith("FILE:")) return true;
      if (file1.startsWith(separator)) return true;
      char c=file1.charAt(1);
      if (c==':' || c=='|') return true;
      return false;
    }

    /**
     * Deletes the topic's uploads, then answers with a blank page for the UP frame.
     */
    private void clearCache(String topic,  HttpServletResponse response) throws IOException
    { Hashtable init_slide=(Hashtable )slides.get(topic);
      if (init_slide!=null) clearFiles(init_slide);
      upTopicFrame(response);
    }

    /**
     * Uploads a script and redraws the control panel with a slide list read from the stored copy;
     * for a closed topic the path is "" and the list comes out empty.
     */
    private void acceptScript(String topic, String url, HttpServletRequest req,
     HttpServletResponse response) throws IOException
    { String[] ret=uploadFile(req, topic);
      downTopicFrame(topic, url, ret[1], response);
    }

    private void acceptScriptFile(String topic, String url, HttpServletRequest req,
     HttpServletResponse response) throws IOException
    { downTopicFrame(topic, url, configuredScriptFile(req.getParameter(SCRIPTFILE)), response);
    }

    /**
     * Accepts the requested path only if the configured script location is a file with the same
     * canonical path, or a directory that directly holds the requested ".txt" file. The string is
     * returned as requested, not in canonical form. With a directory "/s": "/s/a.txt" passes,
     * while "/s/sub/a.txt" and "/s/a.doc" give null.
     */
    private String configuredScriptFile(String requested)
    { String location=(String )conf.get(SCRIPTFILE);
      if (requested==null || location==null) return null;
      try
      { File root=new File(location).getCanonicalFile();
        File file=new File(requested).getCanonicalFile();
        if (root.isFile()) return file.equals(root)? requested : null;
        if (root.isDirectory() && file.getName().endsWith(".txt")
         && root.equals(file.getParentFile())) return requested;
      } catch (IOException e)
      { }
      return null;
    }

    /**
     * Reads a multipart body by hand and returns {upload name, stored path}. It finds the file
     * name, returns early for a closed topic or a name already stored, otherwise copies the part's
     * bytes to a new file in the work directory named by getId and records name to path in the
     * topic table. Upload names act as cache keys until clearFiles removes them.
     */
    private String[] uploadFile(HttpServletRequest req , String topic) throws IOException
    { // emulation of form
      String bound=null;
      ServletInputStream input=req.getInputStream();
      String enc=req.getCharacterEncoding();
      String curLine=null, next_data=null;
      String content_type=req.getContentType();
      byte[] current=new byte[4096], next=new byte[4096];
      int[] how_much=new int[1], how_much1=new int[1];
      String[] ret={"", ""};
      int pos;

      // From here on content_type holds the delimiter line prefix "--" plus the boundary, used to
      // spot the end of the part.
      if ((pos=content_type.indexOf("boundary="))!=-1)
      { bound=content_type.substring(pos+9);
        content_type="--"+bound;
      }
  
      // read file name
      while ((curLine=readLine(current, how_much, input, enc))!=null)
      { if ((pos=curLine.indexOf("filename="))<0) continue;
        // Skips the ten characters of `filename="` and keeps text up to the next quote: `...;
        // filename="C:\d\b.ppt"` gives "C:\d\b.ppt".
        curLine=curLine.substring(pos+10);
        if ((pos=curLine.indexOf("\""))>0)
        { curLine=curLine.substring(0, pos);
        }
        break;
      }
      // When no line carries a file name the loop ends with null, and the length() call below then
      // throws.
      String file_name=curLine;
      // A bare name that isFile does not see as a path gets the separator in front, so "b.ppt"
      // becomes "/b.ppt" on Unix and is then routed as a file by goPage.
      if (file_name.length()>1 && !isFile(file_name)) file_name=separator+file_name;
      ret[0]=file_name;
  
      Hashtable init_slide=(Hashtable )slides.get(topic);
      String allfile=null;
      // A closed topic returns the name with "" as path and leaves the body unread.
      if (init_slide==null) return ret; // the topic is closed
      // A name already uploaded reuses its stored file without reading the body; clearCache forces
      // a fresh copy.
      if ((allfile=(String )init_slide.get(file_name))!=null)
      { ret[1]=allfile;
        return ret;
      }
  
      // The line after Content-Disposition is either Content-Type, followed by the blank separator
      // line, or the blank line itself; either way the data starts after this step.
      String base_dir=(String )conf.get(BASE), file_id=getId();
      // read Content-Type for a file
      if (readLine(current, how_much, input, enc).indexOf("Content-Type")>=0)
      { readLine(current, how_much, input, enc);
      }

      // The stored file is named by a fresh id, not the upload name, so equal names from different
      // topics get different files.
      File fl=new File(base_dir, file_id);
      FileOutputStream out=new FileOutputStream(fl);
      // Two-buffer lookahead: a line is written only once the following line is known not to be
      // the boundary, so the last data line is held back and written after the loop without its
      // trailing two-byte line break. The lines come out in order L1, L2, L3 and so on.
      while (((curLine=readLine(current, how_much, input, enc))!=null) &&
       ((curLine.indexOf(content_type)!=0) || (current[0]!='-'))
      )
      { 
        // write the line read on the previous pass
        if (next_data!=null)
        { out.write(next, 0, how_much1[0]);
          out.flush();
        }
        // A boundary line is recognised when it starts with "--boundary" and its first raw byte is
        // '-'.
        next_data=readLine(next, how_much1, input, enc);
        if ((next_data==null) ||
         ((next_data.indexOf(content_type)==0) && (next[0]=='-'))
        ) break;
        out.write(current, 0, how_much[0]);
        out.flush();
      }
      // kf makes the trimmed length two bytes on every platform: a one-character NEWLINE times 2
      // or a two-character one times 1, matching the CRLF before a multipart boundary. A held-back
      // last line of two bytes or fewer is dropped entirely.
      int kf=1;
      if (NEWLINE.length()==1) kf=2;
      // decrease the last byte if necessary
      if (next_data!=null && next_data.indexOf(content_type)!=0
           && how_much1[0]>(NEWLINE.length()*kf))
      { out.write(next, 0, how_much1[0]-NEWLINE.length()*kf);
      }
      if (curLine!=null && curLine.indexOf(content_type)!=0
            && how_much[0]>(NEWLINE.length()*kf))
      { out.write(current, 0, how_much[0]-NEWLINE.length()*kf);
      }
      out.close();
      // The full path is stored; goPage later cuts the work directory off again to build the
      // HOSTFILE1 link.
      init_slide.put(file_name, base_dir+file_id);
      ret[1]=base_dir+file_id;
      return ret;
    }

    /**
     * Fills buf and sets len[0] to the raw byte count, returning the same bytes decoded for string
     * tests. It returns null at end of stream, on an I/O error or on an unknown charset; a null
     * charset uses the platform default.
     */
    private String readLine(byte[] buf, int[] len, ServletInputStream input,
    String charset)
    { try
      { len[0]=input.readLine(buf, 0, buf.length);
        if (len[0]==-1) return null;
      } catch (IOException e)
      { return null;
      }
      // convert incoming string
      try
      { if (charset==null) return new String(buf, 0, len[0]);
        else return new String(buf, 0, len[0], charset);
      } catch (Exception e)
      { return null;
      }
    }

    /**
     * Blank page used for hidden frames and as the reply to clearCache.
     */
    private void upTopicFrame(HttpServletResponse response) throws IOException
    { // an empty page
      PrintWriter out=response.getWriter();
      response.setContentType("text/html");
      out.println("<html>&nbsp;</html>");
      out.flush();
      out.close();
    }

    /**
     * Middle or upper frame for a topic. When a current address exists it jumps straight to GO1;
     * otherwise it shows the banner, title and topic name, with a closed notice and a link back to
     * the main page when the topic no longer exists.
     */
    private void middleTopicFrame(String url, String topic,
     HttpServletResponse response) throws IOException

    { PrintWriter out=response.getWriter();
      String address=null;
      Hashtable init_slide=(Hashtable )slides.get(topic);
      if (init_slide!=null)
      { address=(String )init_slide.get(CURRENT);
      }
      response.setContentType("text/html");
      out.println("<html>");
      out.println("<head>");
      out.println("<title>"+conf.get(TITLE)+":"+prepareMsg(topic)+"</title>");
      out.println("</head>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      out.println(getFont(conf));

      if (address!=null)
      { out.println("<script language=\"JavaScript\">");
        out.println(" location.href='"+url+"?"+ACTION+"="
	  +GO1+"&"+TOPIC+"="+URLEncoder.encode(topic)+"';");
        out.println("</script>");
      } else
      { String banner=null;
        if ((banner=(String )conf.get(HEAD))!=null)
        { out.println(getBanner(banner));
        }
          out.println("<br><p><center><h1>"+conf.get(TITLE)
             +"</h1></center>");
        out.print("<br>Topic:"+prepareMsg(topic));
        // An existing topic with no address yet shows only its name.
        if (init_slide==null)
        { out.println(" is closed.<br>");
          out.println("<a href=\""+url+"\" target=_top>Main page</a><br>");
        } else
        { out.println("");
        }
      } // end of default situation
      out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
      out.println("</font></body>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Presenter control panel. Its forms keep a fixed order that the generated JavaScript relies
     * on by index: forms[0] for URL, Go and Clear, aimed at UP; forms[1] for file upload; forms[2]
     * for logout and chat; forms[3], named scriptForm, for script loading and slide choice. Adding
     * a form before scriptForm breaks fun1 and fun1Pages.
     */
    private void downTopicFrame(String topic, String url, 
       String script_file_name,
       HttpServletResponse response) throws IOException
    { PrintWriter out=response.getWriter();
      Hashtable init_slide=(Hashtable )slides.get(topic);
      String chat=(String )conf.get(CHAT),
       scriptFileName=(String )conf.get(SCRIPTFILE),
        fast_click=(String )conf.get(FASTCLICK),
         pages=(String )conf.get(PAGES),
          logout=(String )conf.get(LOGOUT);
      response.setContentType("text/html");
      out.println("<html>");
      out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
      String font_tag=getFont(conf);
      out.println(font_tag);
      // do not forget a pop-up window function for chat
      out.println("<script language=\"JavaScript\">");
      // fun(wt) puts GO or CLEAR in the hidden action field of forms[0] and submits it.
      out.println("function fun(wt)");
      out.println("{");
      out.println("document.forms[0]."+ACTION+".value=wt;");
      out.println("document.forms[0].submit();");
      out.println("}");
      // prepare function fun1() for page pointer
      out.println("function fun1()");
      out.println("{");
      // Copies the chosen slide's file and the script name into forms[0]; with fastclick "1" it
      // also submits, so picking a slide shows it without pressing Go.
      out.println("document.forms[0]."+FNAME
       +".value="+"document.forms[3].sld.options[document.forms[3].sld.selectedIndex].value;");
      out.println("document.forms[0]."
       +SCRIPTFILENAME+".value=document.forms[3]."+SCRIPTFILENAME+".value;");
     if (fast_click.equals("1"))
     { out.println("document.forms[0]."+ACTION+".value='"+GO+"';");
       out.println("document.forms[0].submit();");
     }
    out.println("}");
    // another fun1 for paged slides and for fast switches
    out.println("function fun1Pages()");
    out.println("{");
      // Same as fun1 but reads the hidden crp field written by readScript1 instead of a select
      // menu.
      out.println("document.forms[0]."+FNAME
       +".value=document.forms[3].crp.value;");
      out.println("document.forms[0]."
       +SCRIPTFILENAME+".value=document.forms[3]."+SCRIPTFILENAME+".value;");
     if (fast_click.equals("1"))
      { out.println("document.forms[0]."+ACTION+".value='"+GO+"';");
        out.println("document.forms[0].submit();");
      }
      out.println("}");
      if (!chat.equals(DEFCHAT))
      { out.println(mainChatScript(CHAT, (String )conf.get(CHATWINDOW1), url, topic, chat));
      }
    out.println("</script>");
      // create a top frame for remote super user

      out.println("<table width=\"100%\" border=\"0\">");
      out.println("<tr>");
      // Results go to the hidden UP frame, whose goPage reply script then redraws the MIDDLE
      // frame.
      out.println("<form method=\"post\" action=\""+url+"\" target=\""+UP
                  +"\">");
      out.println("<td nowrap>"+font_tag);
      out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+GO+"\">");
      out.println("<input type=\"hidden\" name=\""+TOPIC1+"\" value=\""+prepareMsg(topic)+"\">");
      out.println("<input type=\"hidden\" name=\""+SCRIPTFILENAME+"\" value=\"\">\n");
    
      out.print(getLabel(conf, "Url")+":&nbsp;<input type=\"text\" name=\""+FNAME
        +"\" size=\"50\"");
    
      String value=null;
      // Prefills only external addresses, not links to stored uploads, which contain "fname=".
      if (init_slide!=null && (value=(String )init_slide.get(CURRENT))!=null
       && value.indexOf(FNAME+"=")<0)
      { out.print(" value=\""+value+"\"");
      }
    
      out.println(">");
      out.println("&nbsp;<input type=\"button\" value=\""+getLabel(conf, "Go")+"\" onClick=\"fun('"+GO+"');\"></font></td>");
      out.println("<td nowrap align=\"right\">"+font_tag
        +"<input type=\"button\" value=\""+getLabel(conf, "Clear")+"\" onClick=\"fun('"+CLEAR
	+"');\"></font></td>");
      out.println("</form></tr></table>");
      out.println("<table width=\"100%\" border=\"0\">");
    // build an upload form for topic
      out.println("<tr>");
      out.println("<td nowrap align=\"right\">"+font_tag+getLabel(conf, "File")+":</font></td>");
      // No mode parameter here, so acceptHostFile passes null to goPage and the presenter flow
      // runs.
      out.println("<form method=\"post\" enctype=\"multipart/form-data\" action=\""+url+"?"+
        ACTION+"="+HOSTFILE+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\" target=\"" + UP +
       "\">");
      // a button to read our file
      out.print("<td nowrap>"+font_tag+
        "<input type=\"file\" name=\""+FNAME+
         "\">&nbsp;&nbsp;");
      out.println("<input type=submit value=\""+getLabel(conf, "Read file")+"\" title=\"Read/share local file\"></font></td>");
      out.println("</form>");
      // disconnect general form for all users
      out.println("<form method=\"post\" action=\""+url+"\" target=\"_top\">");
      // With logout off the form posts an action name that no branch handles, so the button just
      // leads to the login page.
      if (logout.equals("1"))
      { out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+LOGOUT+"\">");
      } else
      { out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+
			"does not exist"+"\">");
      }
      out.println("<input type=\"hidden\" name=\""+TOPIC1+"\" value=\""+prepareMsg(topic)+"\">");
      out.print("<td nowrap align=\"right\">"+font_tag);
    // start chat 
      if (!chat.equals(DEFCHAT))
      { out.print("<input type=\"button\" value=\""+getLabel(conf, "Chat")
       +"\" onClick=\"openchat();\">&nbsp;&nbsp;");
      }
      out.print("<input type=\"submit\" value=\""+getLabel(conf, "Logout")
       +"\">");
      out.println("</font></td>");
      out.println("</form>");
      out.println("</tr>");
      // Without a configured script location the presenter uploads a script as multipart data;
      // with one, a plain form posts a path chosen from a menu, which configuredScriptFile checks
      // again on arrival.
      out.println("<tr>");
   // script technology
      if (scriptFileName==null)
      { out.println("<form name=\"scriptForm\" method=\"post\" enctype=\"multipart/form-data\" action=\""+url+"?"+
         ACTION+"="+SCRIPT+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      } else
      { out.println("<form name=\"scriptForm\" method=\"post\" action=\""+url+"?"+
         ACTION+"="+SCRIPTFILE+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      }
      out.println("<td nowrap align=\"right\">"+font_tag+getLabel(conf, "Script")+":</font></td>");
      if (scriptFileName==null)
      { out.print("<td nowrap>"+font_tag+
        "<input type=\"file\" name=\""+FNAME+
         "\">&nbsp;&nbsp;");
        out.println("<input type=\"submit\" value=\""+getLabel(conf, "Read script")+"\" title=\"Read script file\"></font></td>");
      } else
      { // script files from the configured location
        out.print("<td nowrap>"+font_tag);
        // The script location is read from disk on every render, so files added to the directory
        // appear at once.
        File file=new File(scriptFileName);
        if (file==null)
        { out.print("could not get script file "+scriptFileName);
        } else
        { if (!file.canRead())
          { out.print("could not read script file "+scriptFileName);
          } else
          { if (file.isFile())
            { // forms select menu
              out.println("<select name=\""+SCRIPTFILE+"\">");
              // Backslashes become slashes in the option value; configuredScriptFile compares
              // canonical files, so both spellings of the path are accepted on return.
              out.println("<option value=\""+scriptFileName.replace('\\', '/')+"\">"+file.getName()
            +"</option>");
              out.println("</select>");
              out.println("<input type=\"submit\" value=\""+getLabel(conf, "Read script")+"\" title=\"Read script file\">");
            } else if (file.isDirectory())
            { // a directory: forms select menu from its .txt files
              // Only names ending in ".txt" are offered, in the order File.list returns them.
              String[] names=file.list();
              File file1=null;
              out.println("<select name=\""+SCRIPTFILE+"\">");
              for (int i=0; i<names.length; i++)
              { if (!names[i].endsWith(".txt")) continue;
                file1=new File(scriptFileName, names[i]);
                out.println("<option value=\""+file1.getAbsolutePath().replace('\\', '/')+"\">"+names[i]
            +"</option>");
              }
              out.println("</select>");
              out.println("<input type=\"submit\" value=\""+getLabel(conf, "Read script")+"\" title=\"Read script file\">");
            } else
            { out.print("could not read script file "+scriptFileName);
            }
            out.print("</font></td>");
          }
        }
      }
      out.println("<td nowrap align=\"right\">"+font_tag);
      // With pages "0" the slides form a select menu; otherwise readScript1 builds previous and
      // next arrows, passing the fastclick value to decide whether the arrows submit.
      if (script_file_name!=null)
      { if (pages.equals(DEFPAGES))
        { out.println("<select name=\"sld\" onChange=\"fun1();\">");
          out.println(readScript(script_file_name));
          out.println("</select>");
        } else
        { out.println(readScript1(script_file_name, fast_click));
        }
      // this field will keep script file name
        out.println("<input type=\"hidden\" name=\""+SCRIPTFILENAME+
          "\" value=\""+script_file_name+"\">\n");
      } else
      { out.print("&nbsp;");
      }
      out.println("</font></td></form></tr></table>");
      out.println("<br>"+CPR+"&nbsp;"+VERSION);
      out.println("</font></body></html>");
      out.flush();
      out.close();
    }

    /**
     * Deletes each topic whose checkbox was ticked on the admin page, then shows the admin page
     * again. Checkbox parameters are named "_" plus the topic name, which tells them from other
     * fields.
     */
    private void deleteTopic(String url, HttpServletRequest req, HttpServletResponse response) throws IOException
    { Hashtable init_slide=null;
      Enumeration e=req.getParameterNames();
      String key=null, passwd=(String )req.getSession().getAttribute(ADMIN);
      // The password comes from the session set by adminPage, not from this request; without a
      // match nothing is deleted and adminPage falls back to the login page.
      while (conf.get(ADMIN).equals(passwd) && e.hasMoreElements())
      { key=(String )e.nextElement();
        // Removing the underscore gives the slides key back.
        if (key.charAt(0)!='_') continue;
        key=key.substring(1);
        if ((init_slide=(Hashtable )slides.get(key))!=null)
        { slides.remove(key);
          clearFiles(init_slide);
        }
      }
      // after deleting return to admin page
      adminPage(passwd, url, req, response);
    }

    /**
     * Builds option tags from a script file. Each line is "file title", split at the first tab or
     * else the first space; blank lines and lines starting with "//" or '#' are skipped.
     * "C:\s\1.ppt Intro" gives value "C:\s\1.ppt" and label "Intro".
     */
    private String readScript(String file)
    { StringBuffer ret=new StringBuffer("");
      String strBuff=null, tmp=null;
      String title=null, file1=null;
      BufferedReader input=null;
      int i, counter=0;
      try
      { input=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        while ((strBuff=input.readLine())!=null)
        { if ((tmp=strBuff.trim()).length()==0 || tmp.startsWith("//") ||
           tmp.charAt(0)=='#' || counter>5
         ) continue;
          // The count rises before the split check, so at most six non-comment lines are used, and
          // a malformed one still takes a slot.
          counter++;
          if ((i=tmp.indexOf("\t"))<0)
          { i=tmp.indexOf(" ");
          }
          // A separator in first or last place leaves no file or no title, so the line is skipped.
          if (i<=0 || i>=tmp.length()-1) continue;
          file1=tmp.substring(0, i).trim();
          title=tmp.substring(i+1).trim();
          ret.append("<option name=\"");
          ret.append(title);
          ret.append("\" value=\"");
          ret.append(file1);
          ret.append("\">");
          ret.append(title);
          ret.append("</option>\n");
        }
        input.close();
      } catch (Exception e)
      { }
      String mm=ret.toString();
      // The leading empty option lets the first real slide fire onChange; an unreadable or empty
      // script yields "" and an empty menu.
      if (mm.length()>0)
      { mm="<option name=\"Examplesoft\" value=\"\">Please, select </option>"+mm;
      }
      return mm;
    }

    /**
     * Builds the paged slide control from the same script format and the same six-line limit as
     * readScript. It writes a JavaScript array alternating title and file, a visible title field
     * crs, a hidden file field crp, and arrows that step through the array. pgs is the fastclick
     * value and decides whether the arrows submit at once.
     */
    private String readScript1(String file, String pgs)
    { String strBuff=null, tmp=null;
      String title=null, file1=null;
      BufferedReader input=null;
      int i, counter=0;
      Vector collection=new Vector();
      try
      { input=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        while ((strBuff=input.readLine())!=null)
        { if ((tmp=strBuff.trim()).length()==0 || tmp.startsWith("//") ||
           tmp.charAt(0)=='#' || counter>5
         ) continue;
          counter++;
          if ((i=tmp.indexOf("\t"))<0)
          { i=tmp.indexOf(" ");
          }
          if (i<=0 || i>=tmp.length()-1) continue;
          file1=tmp.substring(0, i).trim();
          collection.add(tmp.substring(i+1).trim());
          collection.add(file1);
        }
        input.close();
      } catch (Exception e)
      { }
      // Nothing usable in the script gives no control at all.
      if (collection.size()==0) return "";

      // make a JavaScript part
      StringBuffer ret=new StringBuffer("\n");
      ret.append("<script language=\"JavaScript\">\n");
      ret.append("var Titles=new Array();\n");
      ret.append("var current=0;\n");
      // Titles ends up as [t0, f0, t1, f1, ...], so a slide's title is at an even index and its
      // file right after it.
      for (i=0; i<collection.size(); i++)
      { ret.append("Titles[current]='"+((String )collection.elementAt(i)).replace("'", "\\'")+"';\n");
        ret.append("current++;\n");
      }
      // now control functions definitions
      ret.append("current=0;\n");
      // next function is for the &lt;&lt; link
      ret.append("function prevSlide()\n");
      ret.append("{\n");
      // Steps by two to stay on title indexes; with three slides the array has 6 entries, and from
      // index 4 nextSlide goes to 6, which is at least 6, so it stays at 4.
      ret.append("current-=2;\n");
      ret.append("if (current<0) current=0;\n");
      ret.append("document.forms['scriptForm'].crs.value=Titles[current];\n");
      ret.append("document.forms['scriptForm'].crp.value=Titles[current+1];\n");
      if (pgs.equals("1")) ret.append("fun1Pages();\n");
      ret.append("}\n");
      // the middle part of slides form
      ret.append("function setThisSlide()\n");
      ret.append("{\n");
      ret.append("fun1Pages();\n");
      ret.append("}\n");
      // and the last one
      ret.append("function nextSlide()\n");
      ret.append("{\n");
      ret.append("current+=2;\n");
      ret.append("if (current>=Titles.length) current=Titles.length-2;\n");
      ret.append("document.forms['scriptForm'].crs.value=Titles[current];\n");
      ret.append("document.forms['scriptForm'].crp.value=Titles[current+1];\n");
      if (pgs.equals("1")) ret.append("fun1Pages();\n");
      ret.append("}\n");
      ret.append("</script>\n");

      // create a form
      ret.append("<a style=\"text-decoration:none\" href=\"javascript:prevSlide();\">&lt;&lt;</a>");
      ret.append("&nbsp;\n");
      // Clicking the title always calls fun1Pages, so without fastclick the arrows only move the
      // display and the presenter then clicks the title and presses Go.
      ret.append("<input type=\"text\" name=\"crs\" value=");
      ret.append("\""+collection.elementAt(0)+"\"");
      ret.append(" style=\"");
      ret.append("text-align:center;cursor:hand;BORDER-RIGHT: medium none; BORDER-TOP: medium none; "+
          "BORDER-LEFT: medium none; BORDER-BOTTOM: medium none;\"");
      ret.append(" onFocus=\"blur();\" onClick=\"setThisSlide();blur();\">");
      ret.append("<input type=\"hidden\" name=\"crp\" value=");
      ret.append("\""+collection.elementAt(1)+"\">");
      ret.append("&nbsp;\n");
      ret.append("<a style=\"text-decoration:none\" href=\"javascript:nextSlide();\">&gt;&gt;</a>");
      return ret.toString();
    }

    /**
     * Moves the old current address to PREV before storing the new one.
     */
    private void setCurrent(Hashtable init_slide, String address)
    { String was=null;
      if ((was=(String )init_slide.get(CURRENT))!=null)
      { init_slide.put(PREV, was);
      }
      init_slide.put(CURRENT, address);
    }

    /**
     * Treats every entry other than the password, current address and chat vector as an upload: it
     * deletes the file named by the value and removes the entry, so later uploads of the same name
     * are stored afresh.
     */
    private void clearFiles(Hashtable init_slide)
    { String key=null;
      Enumeration e=init_slide.keys();
      String base_dir=(String )conf.get(BASE);

      while (e.hasMoreElements())
      { key=(String )e.nextElement();
        // These keys hold topic data, not file paths.
        if (key.equals(PASSWORD) || key.equals(CURRENT) || key.equals(CHAT)) continue;
        try
        { File fl=new File((String )init_slide.get(key));
          fl.delete();
        } catch (Exception ex)
        {}
        init_slide.remove(key);
      }
    }

    /**
     * An existing topic name sends the user back to the login page and leaves the existing topic
     * untouched.
     */
    private void newTopicPage(String topic, String password, String url, HttpServletRequest req,
     HttpServletResponse response) throws IOException

    { if (slides.get(topic)!=null)
      { loginPage(url, req, response);
      } else
      { // create a new slide using entered password & topic
        Hashtable init_slide=new Hashtable();
        init_slide.put(PASSWORD, password);
        // The chat vector is created only when chat is enabled now, so addChatMessage and
        // refreshChat find it only for topics created under such a configuration.
        if (!conf.get(CHAT).equals(DEFCHAT))
        { init_slide.put(CHAT, new Vector());
        }
        slides.put(topic, init_slide);
        topicPage(topic, url, req, response);
      }
    }

    /**
     * Presenter frameset with UP as a hidden reply target, MIDDLE for content and DOWN for the
     * control panel.
     */
    private void topicPage(String topic, String base_url, HttpServletRequest req,
     HttpServletResponse response) throws IOException
    { PrintWriter out=response.getWriter();
      // Stores the topic table itself, so the LOGOUT identity check fails once the topic has been
      // closed and created again under the same name.
      req.getSession().setAttribute(TOPIC+topic, slides.get(topic)); // this browser may log it out
      response.setContentType("text/html");
      out.println("<html>");
      out.println("<head>");
      out.println("<title>"+conf.get(TITLE)+":"+prepareMsg(topic)+"</title>");
      out.println("</head>");
      // With the default FRAME1 the rows are "*,65%,35%", so UP gets no height and stays
      // invisible.
      out.println("<frameset rows=\"*,"+conf.get(FRAME1)+"\" border=\"0\">");
      out.println("<frame name=\""+UP+"\" src=\""+base_url+"?"+ACTION+"="
	  +EMPTY1+"\">");
      out.println("<frame name=\""+MIDDLE+"\" src=\""+base_url+"?"+ACTION+"="
	  +EMPTY2+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      out.println("<frame name=\""+DOWN+"\" src=\""+base_url+"?"+ACTION+"="
	  +EMPTY3+"&"+TOPIC+"="+URLEncoder.encode(topic)+"\">");
      out.println("</frameset>");
      out.println("</html>");
      out.flush();
      out.close();
    }

    /**
     * Admin page listing all topics with checkboxes; it reloads itself every 300 seconds at the
     * base URL, which then shows the login page.
     */
    private void adminPage(String password, String url, HttpServletRequest req,
			HttpServletResponse response)
     throws IOException
{ if (conf.get(ADMIN).equals(password))
 { PrintWriter out=response.getWriter();
   // deleteTopic reads this session value instead of asking for the password again.
   req.getSession().setAttribute(ADMIN, password); // for the Delete button
   response.setContentType("text/html");
   out.println("<html>");
   // prepare head
   out.println("<head>");
   out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
   out.println(
// refresh every 5 minutes
    "<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"300;URL="+url+"\">");
   out.println("<title>"+conf.get(TITLE)+"</title>");
   out.println("</head>");
   out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
   String font_tag=getFont(conf);
   out.println(font_tag);
   String banner=null;
   if ((banner=(String )conf.get(HEAD))!=null)
   { out.println(getBanner(banner));
   }
   out.println("<center><h1>Admin page:"+conf.get(TITLE)+"</h1></center>");
   out.println("<br><table width=\"100%\" border=\"0\">");
   out.println("<form method=\"post\" action=\""+url+"\">");
   out.println("<input type=hidden name=\""+ACTION+"\" value=\""+DELETE+"\">");
   // Each checkbox is named "_" plus the escaped topic, which the browser sends back unescaped for
   // deleteTopic to strip.
   Enumeration e=slides.keys();
   String key=null;
   while (e.hasMoreElements())
   { key=(String )e.nextElement();
     out.println("<tr><td nowrap width=\"10%\">"+font_tag+
      "<input type=\"checkbox\" name=\"_"+prepareMsg(key)+"\" value=\""+prepareMsg(key)+"\"></font></td><td nowrap>"+
      font_tag+prepareMsg(key)+"</font></td></tr>");
   }	
   out.print("<tr><td nowrap>"+font_tag+
   "&nbsp;</font></td><td nowrap>"+font_tag);
   if (slides.size()>0) out.print("<input type=submit value=\"Delete\">");
   out.println("&nbsp;&nbsp;<input type=button value=\"Main page\" onClick=\"javascript:location.href='"+url
    +"';\"></font></td></tr>");
   out.println("</form></table>");
   out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
   out.println("</font></body>");
   out.println("</html>");
   out.flush();
   out.close();
 } else
 { loginPage(url, req, response);
 }
}

       
/**
 * Entry page with up to four sections: admin login, join, create, and re-enter or close. Join and
 * re-enter appear only when topics exist, and the page reloads itself every 600 seconds so new
 * topics show up.
 */
private void loginPage(String url, HttpServletRequest req, HttpServletResponse response)
     throws IOException
{	PrintWriter out=response.getWriter();
    response.setContentType("text/html");
    out.println("<html>");
    // prepare head
    out.println("<head>");
    out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"); 
    out.println(
// refresh every 10 minutes
   "<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"600;URL="+url+"\">");
    out.println("<title>"+conf.get(TITLE)+"</title>");
    out.println("</head>");
    out.println("<body bgcolor=\""+conf.get(BGCOLOR)+"\">");
    // fun() is needed only by the re-enter form, which exists only when topics exist.
    if (slides.size()>0)
    { out.println("<script language=\"JavaScript\">");
      out.println(" function fun(what)");
      out.println(" { document.rntr."+ACTION+
               ".value=what; document.rntr.submit(); }");
      out.println("</script>");
    }
    String font_tag=getFont(conf);
    out.println(font_tag);
    String banner=null;
    if ((banner=(String )conf.get(HEAD))!=null)
    { out.println(getBanner(banner));
    }
    out.println("<center><h1>"+conf.get(TITLE)+"</h1></center>");
    out.println("<br>&nbsp;<b><u>"+"Options"+"</u></b><br>");
    out.println("<br><i><u>"+"1) Admin"+"</u></i><br>");
    out.println("<br><table border=\"0\">");
    out.println("<form method=\"post\" action=\""+url+"\">");
    out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+ADMIN+"\">");
    out.print("<tr><td nowrap>"+font_tag+"&nbsp;"+"Password"+":&nbsp;"+
     "<input type=\"password\" name=\""+PASSWORD+
    "\"></font></td>");
    out.println("<td nowrap>"+font_tag+"&nbsp;&nbsp;<input type=\"submit\" value=\""+
       "Enter"+"\"></font></td></tr>");
    out.println("</form>");
    out.println("</table>");
    if (slides.size()>0)
    { out.println("<br><i><u>"+"2) "
         +"Join existing"+"</u></i><br>");
      out.println("<br><table border=\"0\">");
      out.println("<form method=\"post\" action=\""+url+"\">");
      out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+JOIN+"\">");
      out.println("<td nowrap>"+font_tag+"Topic"+":&nbsp;");
      out.println("<select name=\""+TOPIC+"\">");
      Enumeration e=slides.keys();
      String key=null;
      while (e.hasMoreElements())
      { key=(String )e.nextElement();
        out.println("<option value=\""+prepareMsg(key)+"\">"+prepareMsg(key)+"</option>");
      }
      out.println("</select></font></td>");
      out.println("<td nowrap>"+font_tag+"&nbsp;&nbsp;<input type=submit value=\""+
        "Join"+"\"></font></td></tr>");
      out.println("</form>");
      out.println("</table>");
    }
    out.println("<br><i><u>"+"3) Create new"+"</u></i><br>");
    out.println("<br><table border=\"0\">");
    out.println("<form method=\"post\" action=\""+url+"\">");
    out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+CREATE+"\">");
    out.print("<tr><td nowrap>"+font_tag+"&nbsp;"+
               "Topic"+":&nbsp;"+
               "<input type=text name=\""+TOPIC1+"\"></font></td>");
    out.print("<td nowrap align=\"right\">"+font_tag+"&nbsp;"+
     "Password"+":&nbsp;"+
      "<input type=\"password\" name=\""+PASSWORD+"\"></font></td><td nowrap>"+
      font_tag+"&nbsp;</font></td>");
    out.print("<tr><td nowrap>"+font_tag+"&nbsp;</font></td><td nowrap align=right>"+font_tag+"&nbsp;"+
     "Retype"+":&nbsp;"+
     "<input type=\"password\" name=\""+PASSWORD1+
      "\"></font></td>");
    out.println("<td nowrap>"+font_tag+"&nbsp;&nbsp;<input type=submit value=\""+
       "Create"+"\"></font></td></tr>");
    out.println("</form>");
    out.println("</table>");
    if (slides.size()>0)
    { out.println("<br><i><u>"+"4) Re-enter or close existing"+"</u></i><br>");
      out.println("<br><table border=\"0\">");
      // Both buttons submit this one form after fun() sets the action to REENTER or CLOSE.
      out.println("<form name=\"rntr\" method=\"post\" action=\""+url+"\">");
      out.println("<input type=\"hidden\" name=\""+ACTION+"\" value=\""+REENTER+"\">");
      out.println("<tr><td nowrap>"+font_tag+"Topic"+":&nbsp;");
      out.println("<select name=\""+TOPIC+"\">");
      Enumeration e=slides.keys();
      String key=null;
      while (e.hasMoreElements())
      { key=(String )e.nextElement();
        out.println("<option value=\""+prepareMsg(key)+"\">"+prepareMsg(key)+"</option>");
      }
      out.println("</select></font></td>");
      out.println("<td nowrap>"+font_tag+"&nbsp;"+"Password"+":&nbsp;"+
      "<input type=\"password\" name=\""+PASSWORD+"\"></font></td>");
      out.print("<td nowrap>"+font_tag+"&nbsp;&nbsp;<input type=\"button\" value=\""+
       "Re-enter"+"\" title=\"Open topic\" onClick=\"fun('"+REENTER+"');\">");
      out.println("&nbsp;&nbsp;<input type=\"button\" value=\""+
         "Close"+"\" title=\"Delete topic\" onClick=\"fun('"+CLOSE+"');\"></font></td></tr>");
      out.println("</form>");
      out.println("</table>");
    }
    out.println("<br><br>"+CPR+"&nbsp;"+VERSION);
    out.println("</font></body>");
    out.println("</html>");
    out.flush();
    out.close();
}

/**
 * URL-decodes a query value one character at a time: '+' becomes a space and "%XY" becomes the
 * single character with that code, so "a%20b+c" gives "a b c". Multi-byte encodings come out as
 * one character per byte.
 */
private String decode(String str)
{ StringBuffer ret=new StringBuffer(0);
  char c0, c1;
  // A '%' with fewer than two characters after it makes charAt throw.
  for (int i=0; i<str.length(); i++)
  { if ((c0=str.charAt(i))=='+')
    { ret.append(' ');
      continue;
    }
    // Builds the value as c0*16 plus each digit: "%4A" gives 4*16+10 = 74, the character 'J'.
    if (c0=='%')
    { c0=0;
      // follow next two
      for (int j=0; j<2; j++)
      { c0*=16;
        // A non-hex character ends the escape early after being consumed: "%G1" gives the
        // character 0 followed by "1".
        c1=str.charAt(++i);
        if (c1>='0' && c1<='9')
        { c0+=c1-48;
        } else if ((c1>='A' && c1<='F') || (c1>='a' && c1<='f'))
        { switch (c1)
          { case 'A':
            case 'a':
            { c0+=10;
              break;
            }
            case 'B':
            case 'b':
            { c0+=11;
              break;
            }
            case 'C':
            case 'c':
            { c0+=12;
              break;
            }
            case 'D':
            case 'd':
            { c0+=13;
              break;
            }
            case 'E':
            case 'e':
            { c0+=14;
              break;
            }
            case 'F':
            case 'f':
            { c0+=15;
              break;
            }
          }
        } else break;
      } // end of looping thru next two characters
      // Appended as one char with the computed code, without applying any charset.
      ret.append(c0);
      continue;
    } // end of decoding character
    ret.append(c0);
  }
  return ret.toString();
}

/**
 * Opening font tag with the configured colour and optional size and face; each page that prints it
 * closes it with </font>.
 */
private String getFont(Hashtable conf)

{ String ret="<font color=\""+conf.get(FORECOLOR)+"\"", tp=null;
  if ((tp=(String )conf.get(SIZE))!=null) ret+=" size=\""+tp+"\"";
  if ((tp=(String )conf.get(FACE))!=null) ret+=" face=\""+tp+"\"";
  return ret+">";
}

/**
 * Reads the header file as HTML and appends a line break; any read failure gives an empty banner.
 */
private String getBanner(String file)

{ StringBuffer ret=new StringBuffer("");
  String text=null;
  BufferedReader input=null;
  try
  { input=new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    while ((text=input.readLine())!=null)
    { ret.append(text+NEWLINE);
    }
    input.close();
    ret.append("<br>\n");
  } catch (Exception e)
  { // return empty
  }
  return ret.toString();
}

// Chat routines

    private String mainChatScript(String mainchat, String chatwindow,
     String url, String topic, String chat)
    { StringBuffer ret=new StringBuffer("");
      // openchat() reuses the window it opened unless none exists yet or it has been closed; the
      // window name equals the action, so a presenter and a viewer page open separately named
      // windows.
      ret.append("var chatwnd=null;\n");
      ret.append("function openchat()\n");
      ret.append("{\n");
      ret.append(" op=false;\n");
      ret.append(" if (chatwnd==null) op=true;\n");
      ret.append(" else\n");
      ret.append("   if (chatwnd.closed) op=true;\n");
      ret.append(" if (op)\n");
        // new window for chat
      ret.append("  chatwnd=window.open('"+url+"?"+ACTION+"="+mainchat
       +"&"+TOPIC+"="+URLEncoder.encode(topic)+"','"+mainchat+"','"+chatwindow+"');\n");
      ret.append("}\n");
      return ret.toString();
    }

    /**
     * Same open-or-reuse pattern as mainChatScript for the suggestion window, with a fixed 500 by
     * 200 size.
     */
    private String mainSuggestScript(String mode, String url, String topic)
    { StringBuffer ret=new StringBuffer("");
      ret.append("var suggestwnd=null;\n");
      ret.append("function suggest()\n");
      ret.append("{\n");
      ret.append(" op1=false;\n");
      ret.append(" if (suggestwnd==null) op1=true;\n");
      ret.append(" else\n");
      ret.append("   if (suggestwnd.closed) op1=true;\n");
      ret.append(" if (op1)\n");
        // new window for suggestions
      ret.append("  suggestwnd=window.open('"+url+"?"+ACTION+"="+mode
       +"&"+TOPIC+"="+URLEncoder.encode(topic)+"','"+mode+"','"+
        "width=500,height=200,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,"+
        "top=30,left=30');\n");
      ret.append("}\n");
      return ret.toString();
    }

/**
 * Writes a minimal page and closes the writer, so the caller must return right after.
 */
private void errorMessage(String msg, PrintWriter out)

{ out.println("<html>");  
  out.println(msg);  
  out.println("</html>");  
  out.flush();  
  out.close();  
}

/**
 * Returns the millisecond time followed by HOW_LONG random digits from 1 to 6. Calls in the same
 * millisecond differ only in those digits, 6^6 = 46656 possible tails. The ids serve as chat
 * ordering keys, stored file names and link markers.
 */
private String getId()

{ String id="";
  synchronized (SessionIdLock)
  { long currentTime = System.currentTimeMillis();
    int prnd;
    Random rnd = new Random();
    // get time
    id=currentTime+"";
        // append random digits from 1 to 6
    for (int i=1; i<=HOW_LONG; i++)
    {	prnd = (int) (1 + (6 * (rnd.nextDouble())));
	// nextDouble is below 1, so 1+6*x truncates to 1..6 and each draw adds exactly one digit.
	id += prnd;
    }
   }
   return id;
}

/**
 * Returns the decoded value after the first occurrence of the given "name=" up to the next '&', or
 * "" when the name is absent. The match is a substring search, so "tpc=" does not match inside
 * "tpc1=" because '1' comes before '='.
 */
private String getFromQuery(String param, String what)

{ if (param==null) return "";
  int i;
  if ((i=param.indexOf(what))<0) return "";
  String param1=param.substring(i+what.length());
  if ((i=param1.indexOf("&"))<0)
  { return decode(param1);
  } else
  { return decode(param1.substring(0, i));
  }
}

    public String getServletInfo()
    { return "A servlet that supports slides "+VERSION;
    }

// here are all functions for chat

    private String composeMessage(Vector ms_vct)
    { String ret, date_str, client=null;
      // The text is HTML already escaped by addChatMessage and goes into a single-quoted
      // JavaScript string in refreshChat.
      int i;
      date_str=((Date )ms_vct.elementAt(1)).toString();
      client=(String )ms_vct.elementAt(2);
      i=date_str.indexOf(":");
      if (client.equals("Owner"))
      { client="<font color=\""+conf.get(FORECOLOR1)+"\">"+client+"</font>";
      }
      // Date.toString puts the time as HH:mm:ss, and the first ':' follows the hour, so the two
      // characters before it plus the three from it give "HH:mm": 14:07:33 becomes "14:07".
      ret=date_str.substring(i-2, i)+date_str.substring(i, i+3)+"&nbsp;"+client+"&nbsp;:&nbsp;"+
       ms_vct.elementAt(4);
      return ret;
    }

    /**
     * Turns the container's decoding back into raw bytes and decodes them with the configured
     * encoding: a UTF-8 "é" read as ISO-8859-1 becomes two characters, getBytes restores C3 A9,
     * and decoding as UTF-8 gives "é" again. A null input or an unknown charset returns the input
     * unchanged.
     */
    private String decodeString(String what, String charset, String enc)
    { String ret;
      try
      { ret=new String(what.getBytes(charset==null? DEFENCODING : charset), enc);
      } catch (Exception e)
      { ret=what;
      }
      return ret;
    }

    /**
     * Trims, then replaces < > " & and ' with entities, so `a<b & "c"` becomes `a&lt;b &amp;
     * &quot;c&quot;`. The result fits inside double-quoted HTML attributes and single-quoted
     * JavaScript strings alike.
     */
    private String prepareMsg(String msg)
    { // for all <>"&' convert to &lt; etc....
      msg=msg.trim();
      StringBuffer ret=new StringBuffer("");
      char c;
      for (int i=0; i<msg.length(); i++)
      { if ((c=msg.charAt(i))=='<') ret.append("&lt;");
        else if (c=='>') ret.append("&gt;");
        else if (c=='"') ret.append("&quot;");
        else if (c=='&') ret.append("&amp;");
        else if (c=='\'') ret.append("&#39;");
        else ret.append(c);
      }
      return ret.toString();
    }

/**
 * Reads "key=value" lines into conf, ignoring blank lines, '#' and "//" comments, and lines where
 * '=' is first or last, so empty values never get in. It then supplies defaults, validates chat,
 * directory, timeouts and message count, and builds the label dictionary. It returns false when
 * the file could not be read, but the defaults are filled in anyway.
 */
private boolean readConfig(String nm, Hashtable conf)

{ boolean retValue=true;
  String line, key, value;
  int i;
  BufferedReader input=null;
  // Recorded first so the error page in doGet can name the file even if reading fails.
  conf.put(CONFIG, nm);
  // read file
  try
  { input=new BufferedReader(new InputStreamReader(new FileInputStream(nm)));
    while ((line=input.readLine())!=null)
    { line=line.trim();
      if (line.length()==0) continue;
      // Only the first '=' splits, so a value may itself contain '='.
      if ((i=line.indexOf("="))<=0 || i>=line.length()-1 ||
       line.charAt(0)=='#' || line.startsWith("//")) continue;
      key=line.substring(0, i).trim();
      value=line.substring(i+1).trim();
      conf.put(key, value);
    }
    input.close();
  } catch (Exception e)
  { retValue=false;
  }

  // verify current parameters and supply all necessary
  if (conf.get(BGCOLOR)==null) conf.put(BGCOLOR, DEFBGCOLOR);
  if (conf.get(FORECOLOR)==null) conf.put(FORECOLOR, DEFFORECOLOR);
  if (conf.get(FORECOLOR1)==null) conf.put(FORECOLOR1, DEFFORECOLOR1);
  if (conf.get(TITLE)==null) conf.put(TITLE, DEFTITLE);
  if (conf.get(ADMIN)==null) conf.put(ADMIN, DEFADMIN);
  if (conf.get(WINDOW)==null) conf.put(WINDOW, DEFWINDOW);
  if (conf.get(ENCODING)==null) conf.put(ENCODING, DEFENCODING);
  if (conf.get(MODE)==null) conf.put(MODE, DEFMODE);
  if (conf.get(PAGES)==null) conf.put(PAGES, DEFPAGES);
  if (conf.get(FASTCLICK)==null) conf.put(FASTCLICK, DEFFASTCLICK);
  // frames
  if (conf.get(FRAME1)==null) conf.put(FRAME1, DEFFRAME1);
  if (conf.get(FRAME2)==null) conf.put(FRAME2, DEFFRAME2);
  if (conf.get(FRAME3)==null) conf.put(FRAME3, DEFFRAME3);
  // chat windows
  if (conf.get(CHATWINDOW1)==null) conf.put(CHATWINDOW1, DEFCHATWINDOW1);
  if (conf.get(CHATWINDOW2)==null) conf.put(CHATWINDOW2, DEFCHATWINDOW2);

  if (conf.get(DHTML)==null) conf.put(DHTML, DEFDHTML);
  if (conf.get(MSGLEN)==null) conf.put(MSGLEN, DEFMSGLEN);
  if (conf.get(LOGOUT)==null) conf.put(LOGOUT, DEFLOGOUT);

  String tp;
  // Only "1" and "2" turn chat on; any other value is replaced by "0".
  if ((tp=(String )conf.get(CHAT))==null) conf.put(CHAT, DEFCHAT);
  else if (!tp.equals("1") && !tp.equals("2"))
  { conf.remove(CHAT);
    conf.put(CHAT, DEFCHAT);
  }
  // check directory describe base here
  String base_dir
  ;
  // The raw value is kept under BASE1 so doGet can report it after BASE has been removed.
  if ((base_dir=(String )conf.get(BASE))!=null)
  { conf.put(BASE1, base_dir); // kept for the error message
    // The trailing separator lets uploadFile and goPage build paths by plain concatenation of BASE
    // and a file name.
    if (!base_dir.endsWith(separator))
    { base_dir=base_dir+separator;
      conf.remove(BASE);
      conf.put(BASE, base_dir);
    }
    try
    { File fl=new File(base_dir);
      // A directory that cannot be listed drops BASE, which makes doGet answer every request with
      // the error page.
      if (fl.list()==null) conf.remove(BASE);
    } catch (Exception e)
    { conf.remove(BASE);
    }
  }
  // check other fields
  int j;
  // Configured timeouts are seconds: "20" becomes "20000". A value that does not parse or is not
  // positive falls back to the millisecond default.
  if ((tp=(String )conf.get(TIMEOUT))==null)
  { conf.put(TIMEOUT, DEFTIMEOUT);
  } else
  { j=-1;
    try
    { j=Integer.parseInt(tp)*1000;
    } catch (Exception e)
    {}
    conf.remove(TIMEOUT);
    // j stays -1 when parsing failed, so the default is used.
    if (j<=0) conf.put(TIMEOUT, DEFTIMEOUT);
    else conf.put(TIMEOUT, ""+j);
  }
  if ((tp=(String )conf.get(TIMEOUT1))==null)
  { conf.put(TIMEOUT1, DEFTIMEOUT1);
  } else
  { j=-1;
    try
    { j=Integer.parseInt(tp)*1000;
    } catch (Exception e)
    {}
    conf.remove(TIMEOUT1);
    if (j<=0) conf.put(TIMEOUT1, DEFTIMEOUT1);
    else conf.put(TIMEOUT1, ""+j);
  }

  // messages section: how many messages in chat dialog
    if ((tp=(String )conf.get(MESSAGES))==null)
    { conf.put(MESSAGES, DEFMESSAGES);
    } else
    { j=-1;
      // A positive number stays as the original string; addChatMessage parses it again on every
      // message.
      try
      { j=Integer.parseInt(tp);
      } catch (Exception e)
      {}
      // Zero, a negative value or text falls back to 30 messages.
      if (j<=0)
      { conf.remove(MESSAGES);
        conf.put(MESSAGES, DEFMESSAGES);
      }
    }
  // Runs last because it reads the translation key that the file loop above may have filled in.
  prepareDictionary(conf);
  return retValue;
}

      private void prepareDictionary(Hashtable conf)
      { // put all default translation into conf fields
        Hashtable dictionary=new Hashtable();
        dictionary.put("Topic", "Topic");
        dictionary.put("Url", "URL");
        dictionary.put("File", "File");
        dictionary.put("Script", "Script");
        dictionary.put("Chat", "Chat");
        dictionary.put("Logout", "Logout");
        dictionary.put("Clear", "Clear cache");
        dictionary.put("Read script", "Read");
        dictionary.put("Read file", "Read");
        dictionary.put("Go", "Go");

        // try to get a translation file

        String transl=(String )conf.get(TRANSLATION);
        // The translation file uses the same key=value rules as the configuration file and
        // overrides the built-in labels key by key.
        if (transl!=null) loadDictionary(transl, dictionary);
        conf.put(DICTIONARY, dictionary);
      }

      /**
       * Returns null for any label key not present in the dictionary.
       */
      private String getLabel(Hashtable conf, String what)
      { Hashtable dict=(Hashtable )conf.get(DICTIONARY);
        return (String )dict.get(what);
      }

      /**
       * Errors stop reading silently; entries read before the failure stay in the dictionary.
       */
      private void loadDictionary(String translate, Hashtable dict)
      { String line, key, value;
        int i;
        BufferedReader input=null;

        // read file
        try
        { input=new BufferedReader(new InputStreamReader(new FileInputStream(translate)));
          while ((line=input.readLine())!=null)
          { line=line.trim();
            if (line.length()==0) continue;
            if ((i=line.indexOf("="))<=0 || i>=line.length()-1 ||
             line.charAt(0)=='#' || line.startsWith("//")) continue;
            key=line.substring(0, i).trim();
            value=line.substring(i+1).trim();
            dict.put(key, value);
          }
          input.close();
        } catch (Exception e)
        { }        
      }

      /**
       * Appends one tab-separated line with topic, script name or "-", the address or upload name,
       * and the time; the file is opened in append mode and closed on each call.
       */
      private void logData(String topic, String file_name, String what, String file)
      { String log_line=topic+"\t"+what+"\t"+file+"\t"+new Date()+NEWLINE;
        // The shared lock keeps lines from concurrent requests from interleaving in the same file.
        synchronized(SessionIdLock)
        { try
          { FileWriter output=new FileWriter(file_name, true);
            output.write(log_line);
            output.close();
          } catch (Exception e)
          { // do nothing
          }
        }
      }
      
      /**
       * Chat log version of logData: topic, sender and escaped message text, appended under the
       * same lock.
       */
      private void logData1(String topic, String file_name, String what, String msg)
      { String log_line=topic+"\t"+what+"\t"+msg+"\t"+new Date()+NEWLINE;
        synchronized(SessionIdLock)
        { try
          { FileWriter output=new FileWriter(file_name, true);
            output.write(log_line);
            output.close();
          } catch (Exception e)
          { // do nothing
          }
        }
      }
}
