/*
 * Tests SlideServlet end to end by starting embedded Jetty on a free port with the servlet at
 * /slide, set up through a settings file written into a JUnit temporary folder, and then driving
 * it over real HTTP with HttpURLConnection. A default CookieManager carries the session cookie
 * from call to call, so a topic created in one request counts as the caller's in later ones, and
 * emptying it acts like a second browser. Helpers build form and multipart bodies, require status
 * 200, read replies as ISO-8859-1 text and pull the current address out of the go1 frameset. Most
 * tests create a topic first and then look for exact HTML fragments in the pages the servlet
 * returns.
 */
package com.lanbetra.slide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs SlideServlet in embedded Jetty as web.xml joins it and sends the requests that its pages send.
public class SlideServletTest
{ private static final String BOUNDARY="----SlideTestBoundary";

  /**
   * A fresh folder for each test, deleted afterwards, holding the settings files, the work folder,
   * logs and script folders.
   */
  @Rule public TemporaryFolder tmp=new TemporaryFolder();
  /**
   * Null until the first serve call; each later serve call stops it and replaces it.
   */
  private Server server;
  /**
   * Base address ending in /slide; queries are appended to it, and absolute frame and form
   * addresses in the pages are compared against it.
   */
  private String url;
  /**
   * Tests count the files in it to see uploads being stored, kept once per name and deleted.
   */
  private File work;
  private CookieManager cookies=new CookieManager(); // the browser's session

  /**
   * Making the manager the JVM-wide default lets every HttpURLConnection send back the session
   * cookie; JUnit builds a new test instance, and so a new manager, for each test method.
   */
  @Before public void browser()
  { CookieHandler.setDefault(cookies);
  }

  /**
   * The null check covers tests that fail before any server was started; stopping frees the port
   * and threads.
   */
  @After public void stop() throws Exception
  { if (server!=null) server.stop();
  }

  // the servlet with init-param config naming a settings file with a work folder of its own
  private void start(String settings) throws Exception
  { work=new File(tmp.getRoot(), "work");
    // The folder must exist for the servlet to accept it; the settings file starts with the dir
    // line, and the test's own lines follow after a newline.
    work.mkdirs();
    startWith(file("dir="+work.getPath()+"\n"+settings).getPath());
  }

  /**
   * A null config leaves out the init parameter altogether, which gives the missing-parameter
   * message.
   */
  private void startWith(String config) throws Exception
  { ServletContextHandler context=new ServletContextHandler(ServletContextHandler.SESSIONS);
    ServletHolder holder=context.addServlet(SlideServlet.class, "/slide");
    if (config!=null) holder.setInitParameter("config", config);
    serve(context);
  }

  private void serve(Handler handler) throws Exception
  { stop();
    // Port 0 lets the system choose a free port, which is read back from the connector below.
    server=new Server(0);
    server.setHandler(handler);
    server.start();
    url="http://localhost:"+((ServerConnector )server.getConnectors()[0]).getLocalPort()+"/slide";
  }

  private File file(String text) throws IOException
  { File f=tmp.newFile();
    // ISO-8859-1 maps each char to one byte, and replies are decoded the same way, so text
    // round-trips unchanged.
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f;
  }

  /**
   * A null body gives a GET; setting doOutput and writing a body turns the request into a POST.
   */
  private HttpURLConnection call(String query, String type, byte[] body) throws IOException
  { HttpURLConnection c=(HttpURLConnection )new URL(url+query).openConnection();
    if (body!=null)
    { c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      c.getOutputStream().write(body);
    }
    // The request is sent here; even error replies such as the missing-setting messages are
    // expected with status 200 and are checked in the body.
    assertEquals(200, c.getResponseCode());
    return c;
  }

  private static byte[] bytes(HttpURLConnection c) throws IOException
  { ByteArrayOutputStream out=new ByteArrayOutputStream();
    InputStream in=c.getInputStream();
    byte[] buf=new byte[4096];
    // Reads until the stream ends, copying only the n bytes each read returned.
    for (int n; (n=in.read(buf))>0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  private String get(String query) throws IOException
  { return new String(bytes(call(query, null, null)), "ISO-8859-1");
  }

  /**
   * The form must arrive already URL-encoded, for example tpc1=Q%26A+%3Cintro%3E for the topic
   * "Q&A <intro>".
   */
  private String post(String query, String form) throws IOException
  { return new String(bytes(call(query, "application/x-www-form-urlencoded", form.getBytes("ISO-8859-1"))),
     "ISO-8859-1");
  }

  // a multipart body as the File and Script forms send it
  private String upload(String query, String filename, byte[] data) throws IOException
  { ByteArrayOutputStream body=new ByteArrayOutputStream();
    // A single part named fname; the filename is passed exactly as a browser gives it, whether a
    // Unix path, a Windows path or a bare name.
    body.write(("--"+BOUNDARY+"\r\nContent-Disposition: form-data; name=\"fname\"; filename=\""+filename
     +"\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("ISO-8859-1"));
    body.write(data);
    // The CRLF before the closing boundary belongs to the delimiter, not to the data, so the
    // uploaded bytes arrive exactly as given.
    body.write(("\r\n--"+BOUNDARY+"--\r\n").getBytes("ISO-8859-1"));
    return new String(bytes(call(query, "multipart/form-data; boundary="+BOUNDARY, body.toByteArray())),
     "ISO-8859-1");
  }

  /**
   * The password is entered twice as pw; the session that sent this owns the topic afterwards.
   */
  private String create(String topic) throws IOException
  { return post("", "wrk=create&tpc1="+topic+"&pass=pw&pass1=pw");
  }

  // the address that go1 frames for the topic
  private String current(String topic) throws IOException
  { Matcher m=Pattern.compile("<frame src=\"([^\"]*)\">").matcher(get("?wrk=go1&tpc="+topic));
    assertTrue(m.find());
    return m.group(1);
  }

  /**
   * The marker text used to recognise the main page, which many rejected requests fall back to.
   */
  private static boolean isMainPage(String page)
  { return page.contains("3) Create new");
  }

  @Test public void shippedWebAppServesMainPage() throws Exception
  { new File("work").mkdirs();
    WebAppContext app=new WebAppContext("src/main/webapp", "/");
    // Classes load from the test classpath first, so the compiled SlideServlet is used rather than
    // anything under WEB-INF.
    app.setParentLoaderPriority(true);
    serve(app);
    assertTrue(isMainPage(get("")));
    assertTrue(create("t").contains("<frame name=\"dwn\""));
    assertTrue(post("", "wrk=jn&tpc=t").contains("<frame name=\"chatcolumn\""));
  }

  @Test public void startReportsEachMissingSettingAndEmptiesWorkFolder() throws Exception
  { startWith(null);
    assertTrue(get("").contains("Could not get an initial parameter"));
    // Each restart leaves out one more piece: first the config parameter, then the dir line, then
    // a dir that names a regular file.
    startWith(file("title=x").getPath());
    assertTrue(get("").contains("Could not get work directory"));
    startWith(file("dir="+tmp.newFile().getPath()).getPath());
    assertTrue(get("").contains("Could not read work directory"));
    new File(tmp.getRoot(), "work").mkdirs();
    File stale=new File(tmp.getRoot(), "work/stale");
    stale.createNewFile();
    // A stale file put into the work folder must be gone once the servlet starts with that folder.
    start("");
    assertTrue(isMainPage(get("")));
    assertFalse(stale.exists());
  }

  @Test public void mainPageOffersJoinAndReenterOnlyWhileTopicsExist() throws Exception
  { start("");
    String page=get("");
    assertTrue(page.contains("1) Admin") && isMainPage(page));
    // With no topics yet, only Admin and Create appear.
    assertFalse(page.contains("2) Join existing") || page.contains("4) Re-enter"));
    create("t");
    page=get("?wrk=anything");
    assertTrue(page.contains("2) Join existing") && page.contains("4) Re-enter"));
    assertTrue(page.contains("<option value=\"t\">t</option>"));
    // "Q&A <intro>" checks that the topic name is HTML-escaped both in the option list and in the
    // viewer title.
    create("Q%26A+%3Cintro%3E");
    assertTrue(get("").contains("<option value=\"Q&amp;A &lt;intro&gt;\">Q&amp;A &lt;intro&gt;</option>"));
    assertTrue(post("", "wrk=jn&tpc=Q%26A+%3Cintro%3E").contains("<title>Examplesoft slide:Q&amp;A &lt;intro&gt;</title>"));
  }

  @Test public void adminPageListsTopicsOnlyForItsPassword() throws Exception
  { start("admin=secret");
    create("t");
    // A wrong admin password falls back to the main page.
    assertTrue(isMainPage(post("", "wrk=admin&pass=welcome")));
    String page=post("", "wrk=admin&pass=secret");
    assertTrue(page.contains("Admin page:"));
    assertTrue(page.contains("name=\"_t\" value=\"t\""));
  }

  @Test public void deleteRemovesTopicsAndTheirUploads() throws Exception
  { start("");
    create("t");
    create("u");
    upload("?wrk=hstfl&tpc=t", "/home/me/a.txt", "a".getBytes());
    assertEquals(1, work.list().length);
    // Deleting without an admin login leaves topic t in place and returns the main page.
    assertTrue(isMainPage(post("", "wrk=dlt&_t=t")));
    assertTrue(get("").contains("value=\"t\""));
    // With no admin setting, welcome works as the admin password; the login stays in the session
    // for the delete that follows.
    post("", "wrk=admin&pass=welcome");
    String page=post("", "wrk=dlt&_t=t");
    assertTrue(page.contains("Admin page:"));
    assertFalse(page.contains("_t\""));
    assertTrue(page.contains("_u\""));
    // The topic's uploaded file was deleted along with the topic.
    assertEquals(0, work.list().length);
  }

  @Test public void createOpensPresenterFramesetOrFallsBackToMainPage() throws Exception
  { start("");
    String page=create("t");
    assertTrue(page.contains("<frame name=\"up\" src=\""+url+"?wrk=empt1\">"));
    assertTrue(page.contains("<frame name=\"mddl\" src=\""+url+"?wrk=empt2&tpc=t\">"));
    assertTrue(page.contains("<frame name=\"dwn\" src=\""+url+"?wrk=empt3&tpc=t\">"));
    // Rejected in turn: mismatched passwords, a topic of one space (+ decodes to a space) and a
    // name already in use.
    assertTrue(isMainPage(post("", "wrk=create&tpc1=u&pass=pw&pass1=other")));
    assertTrue(isMainPage(post("", "wrk=create&tpc1=+&pass=pw&pass1=pw")));
    assertTrue(isMainPage(post("", "wrk=create&tpc1=t&pass=new&pass1=new")));
    assertFalse(get("").contains("value=\"u\""));
    // The original password still opens t, so the repeated create left the first topic untouched.
    assertTrue(post("", "wrk=rntr&tpc=t&pass=pw").contains("<frameset"));
  }

  @Test public void reenterNeedsTheTopicPassword() throws Exception
  { start("");
    create("t");
    assertTrue(post("", "wrk=rntr&tpc=t&pass=pw").contains("<frame name=\"dwn\""));
    assertTrue(isMainPage(post("", "wrk=rntr&tpc=t&pass=bad")));
  }

  @Test public void closeRemovesTopicOnlyWithItsPassword() throws Exception
  { start("");
    create("t");
    // A wrong password keeps the topic, so Join is still offered.
    assertTrue(post("", "wrk=close&tpc=t&pass=bad").contains("2) Join existing"));
    String page=post("", "wrk=close&tpc=t&pass=pw");
    assertTrue(isMainPage(page));
    assertFalse(page.contains("2) Join existing"));
  }

  @Test public void logoutButtonRemovesTopicOfItsPresenterOnly() throws Exception
  { start("logout=1");
    create("t");
    assertTrue(get("?wrk=empt3&tpc=t").contains("name=\"wrk\" value=\"logout\""));
    // Emptying the cookies starts a session that did not create t, so its logout must leave the
    // topic.
    cookies.getCookieStore().removeAll();
    assertTrue(post("", "wrk=logout&tpc1=t").contains("2) Join existing"));
    // Re-entering with the password makes this session the presenter, and its logout then removes
    // t.
    post("", "wrk=rntr&tpc=t&pass=pw");
    assertFalse(post("", "wrk=logout&tpc1=t").contains("2) Join existing"));
  }

  @Test public void presenterFramesShowTitleBannerAndTranslatedControls() throws Exception
  { start("title=My talk\nheader="+file("<b>Banner</b>")+"\ntranslation="+file("Url=Adresse\nGo=Los")
     +"\nchat=1");
    create("t");
    assertEquals("<html>&nbsp;</html>", get("?wrk=empt1").trim());
    String middle=get("?wrk=empt2&tpc=t");
    assertTrue(middle.contains("<b>Banner</b>") && middle.contains("<h1>My talk</h1>"));
    assertTrue(middle.contains("<br>Topic:t"));
    String controls=get("?wrk=empt3&tpc=t");
    assertTrue(controls.contains("Adresse:&nbsp;<input type=\"text\" name=\"fname\""));
    assertTrue(controls.contains("value=\"Los\"") && controls.contains("value=\"Clear cache\""));
    assertTrue(controls.contains("action=\""+url+"?wrk=hstfl&tpc=t\""));
    assertTrue(controls.contains("action=\""+url+"?wrk=scrpt&tpc=t\""));
    assertTrue(controls.contains("onClick=\"openchat();\""));
    post("", "wrk=go&tpc1=t&fname=www.example.org");
    // After a go, empt4 sends the frame to go1 for the topic.
    assertTrue(get("?wrk=empt4&tpc=t").contains("location.href='"+url+"?wrk=go1&tpc=t'"));
  }

  @Test public void goSetsCurrentAddressAndLogsIt() throws Exception
  { File log=new File(tmp.getRoot(), "go.log");
    // Each go adds a tab-separated log line starting with the topic, a dash and the address as
    // typed.
    start("log="+log);
    create("t");
    String page=post("", "wrk=go&tpc1=t&fname=www.example.org&scrptflnm01=");
    assertTrue(page.contains("parent.mddl.document.location.href='"+url+"?wrk=go1&tpc=t';"));
    assertEquals("http://www.example.org", current("t"));
    assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("t\t-\twww.example.org\t"));
    post("", "wrk=go&tpc1=t&fname=example.org/?q=%22talk%22");
    // Quotes in the address come back escaped as &quot; inside the frame src.
    assertEquals("http://example.org/?q=&quot;talk&quot;", current("t"));
  }

  @Test public void httpsAddressIsKeptAsTyped() throws Exception
  { start("");
    create("t");
    post("", "wrk=go&tpc1=t&fname=https://example.org");
    assertEquals("https://example.org", current("t"));
  }

  @Test public void sharedFileIsServedByteForByteAndCached() throws Exception
  { start("window=1");
    create("t");
    // 3000 bytes cycling through all 256 values check that binary content is served unchanged.
    byte[] data=new byte[3000];
    for (int i=0; i<data.length; i++) data[i]=(byte )i;
    assertTrue(upload("?wrk=hstfl&tpc=t", "/home/me/pic.gif", data).contains("parent.mddl.document"));
    String address=current("t");
    assertTrue(address.startsWith(url+"?wrk=hstfl1&fname="));
    HttpURLConnection c=call(address.substring(url.length()), null, null);
    // The content type follows the .gif extension, and the file is sent as an attachment under its
    // bare name.
    assertEquals("image/gif", c.getContentType());
    assertEquals("attachment;filename=pic.gif", c.getHeaderField("Content-disposition"));
    assertArrayEquals(data, bytes(c));
    // A second upload with the same name adds no file and the first content is still served.
    upload("?wrk=hstfl&tpc=t", "/home/me/pic.gif", "other".getBytes());
    assertEquals(1, work.list().length);
    assertArrayEquals(data, bytes(call(current("t").substring(url.length()), null, null)));
    // A Windows path is reduced to notes.txt, which is served as text/plain with no attachment
    // header.
    upload("?wrk=hstfl&tpc=t", "C:\\talk\\notes.txt", "hello".getBytes());
    c=call(current("t").substring(url.length()), null, null);
    assertEquals("text/plain", c.getContentType());
    assertNull(c.getHeaderField("Content-disposition"));
    // An unknown fname gives an error page instead of content.
    assertTrue(get("?wrk=hstfl1&fname=0&tpc=t").contains("Could not show this file"));
  }

  @Test public void fileSentUnderItsBareNameIsShared() throws Exception
  { start("mode=1");
    create("t");
    upload("?wrk=hstfl&tpc=t", "notes.txt", "hello".getBytes());
    assertTrue(current("t").startsWith(url+"?wrk=hstfl1&fname="));
    assertEquals("hello", get(current("t").substring(url.length())));
    // With mode=1 in the upload query, the reply closes the window it was sent from.
    assertTrue(upload("?wrk=hstfl&tpc=t&mode=1", "tip.txt", "tip".getBytes()).contains("parent.window.close();"));
    assertEquals("tip", get(current("t").substring(url.length())));
    upload("?wrk=hstfl&tpc=t", "list.txt", "- first\n- last".getBytes());
    assertEquals("- first\n- last", get(current("t").substring(url.length())));
  }

  @Test public void clearCacheDeletesUploads() throws Exception
  { start("");
    create("t");
    upload("?wrk=hstfl&tpc=t", "/home/me/a.txt", "a".getBytes());
    // Clearing the cache returns a blank page and empties the work folder, so a new upload under
    // the same name is served afresh.
    assertEquals("<html>&nbsp;</html>", post("", "wrk=clr&tpc1=t").trim());
    assertEquals(0, work.list().length);
    upload("?wrk=hstfl&tpc=t", "/home/me/a.txt", "b".getBytes());
    assertEquals("b", get(current("t").substring(url.length())));
  }

  @Test public void scriptBecomesSlideSelect() throws Exception
  { start("fastclick=1");
    create("t");
    String page=upload("?wrk=scrpt&tpc=t", "/home/me/talk.txt",
     "# comment\n// note\nwww.a.org\tFirst slide\nwww.b.org Second\n".getBytes());
    assertTrue(page.contains("<select name=\"sld\" onChange=\"fun1();\">"));
    assertTrue(page.contains("<option name=\"First slide\" value=\"www.a.org\">First slide</option>"));
    assertTrue(page.contains("<option name=\"Second\" value=\"www.b.org\">Second</option>"));
    assertFalse(page.contains("comment") || page.contains("note"));
    assertTrue(page.contains("document.forms[0].wrk.value='go';"));
  }

  @Test public void pagedScriptTitleFieldCannotBeTyped() throws Exception
  { start("pages=1");
    create("t");
    // The apostrophe in the title must be escaped inside the JavaScript string.
    String page=upload("?wrk=scrpt&tpc=t", "/home/me/talk.txt", "www.a.org First\nwww.b.org Today's agenda\n".getBytes());
    assertTrue(page.contains("Titles[current]='Today\\'s agenda';"));
    assertTrue(page.contains("BORDER-BOTTOM: medium none;\" onFocus=\"blur();\""));
    // The first slide's address is carried in the hidden crp field.
    assertTrue(page.contains("<input type=\"hidden\" name=\"crp\" value=\"www.a.org\">"));
  }

  @Test public void configuredScriptFolderOffersItsTextFilesOnly() throws Exception
  { File scripts=tmp.newFolder("scripts");
    File talk=new File(scripts, "talk.txt");
    Files.write(talk.toPath(), "www.a.org First\n".getBytes());
    new File(scripts, "other.dat").createNewFile();
    start("script="+scripts);
    create("t");
    String controls=get("?wrk=empt3&tpc=t");
    assertTrue(controls.contains("<select name=\"script\">"));
    assertTrue(controls.contains(">talk.txt</option>") && !controls.contains("other.dat"));
    assertTrue(post("?wrk=script&tpc=t", "script="+talk).contains("value=\"www.a.org\">First</option>"));
    File outside=file("www.b.org Second\n");
    assertFalse(post("?wrk=script&tpc=t", "script="+outside).contains("name=\"sld\""));
  }

  @Test public void viewerFollowsTheCurrentAddress() throws Exception
  { start("chat=1");
    create("t");
    String page=post("", "wrk=jn&tpc=t");
    assertTrue(page.contains("<frame name=\"chatcolumn\" src=\""+url+"?wrk=intcht&tpc=t\">"));
    assertTrue(page.contains("<frame name=\"up1\" src=\""+url+"?wrk=empt2&tpc=t\">"));
    assertTrue(page.contains("<frame name=\"dwn1\" src=\""+url+"?wrk=clnt&tpc=t\">"));
    // Before any go there is no reload of the up1 frame.
    assertFalse(get("?wrk=clnt&tpc=t").contains("parent.up1"));
    post("", "wrk=go&tpc1=t&fname=www.example.org");
    String reload="parent.up1.document.location.href='"+url+"?wrk=go1&tpc=t';";
    page=get("?wrk=clnt&tpc=t");
    assertTrue(page.contains(reload));
    // The next poll carries the current address as crt, URL-encoded.
    assertTrue(page.contains("?wrk=clnt&tpc=t&crt=http%3A%2F%2Fwww.example.org';"));
    // A poll whose crt already matches the current address gets no reload.
    assertFalse(get("?wrk=clnt&tpc=t&crt=http%3A%2F%2Fwww.example.org").contains(reload));
    post("", "wrk=close&tpc=t&pass=pw");
    // Once the topic is closed, the viewer is sent to empt4, which reports the topic as closed.
    assertTrue(get("?wrk=clnt&tpc=t").contains("?wrk=empt4&tpc=t"));
    assertTrue(get("?wrk=empt4&tpc=t").contains("Topic:t is closed."));
  }

  @Test public void chatMessagesAreEscapedNamedAndLogged() throws Exception
  { File log=new File(tmp.getRoot(), "chat.log");
    // dhtml=0 makes messages arrive as document.writeln calls.
    start("chat=1\ndhtml=0\nchatlog="+log);
    create("t");
    assertTrue(get("?wrk=chat&tpc=t").contains("?wrk=inptcht&tpc=t\">"));
    assertTrue(get("?wrk=chat&tpc=%3Cb%3E").contains("Topic:&lt;b&gt; is closed"));
    assertTrue(get("?wrk=inptcht&tpc=t").contains("name=\"clnt\" value=\"Owner\""));
    assertTrue(get("?wrk=chat1&tpc=t").contains("?wrk=inptcht1&tpc=t\">"));
    assertTrue(get("?wrk=inptcht1&tpc=t").contains("From:<input type=\"text\" size=\"10\" name=\"clnt\">"));
    // An empty sender name becomes unknown, and the message is HTML-escaped both on the page and
    // in the chat log.
    post("?wrk=chtmsg", "tpc=t&clnt=&chtmsg=%3Cb%3Ehi%3C%2Fb%3E");
    String page=get("?wrk=rfrcht&tpc=t&crt=0");
    assertTrue(page.contains("document.writeln('<font color=\"#000000\"><br>"));
    assertTrue(page.contains("&nbsp;unknown&nbsp;:&nbsp;&lt;b&gt;hi&lt;/b&gt;</font>');"));
    Matcher m=Pattern.compile("crt=(\\d+)'").matcher(page);
    assertTrue(m.find());
    // Polling again with the crt from the reply returns no message already shown.
    assertFalse(get("?wrk=rfrcht&tpc=t&crt="+m.group(1)).contains("writeln"));
    assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("t\tunknown\t&lt;b&gt;hi&lt;/b&gt;\t"));
    // Restarting without dhtml=0 changes the output to pp.ff calls carrying an hh:mm time and the
    // Owner name in red.
    start("chat=1");
    create("t");
    post("?wrk=chtmsg", "tpc=t&clnt=Owner&chtmsg=hello");
    assertTrue(get("?wrk=rfrcht&tpc=t&crt=0").matches("(?s).*pp\\.ff\\('<font color=\"#000000\">\\d\\d:\\d\\d&nbsp;<font color=\"#FF0000\">Owner</font>&nbsp;:&nbsp;hello</font>'\\);.*"));
  }

  @Test public void suggestionBecomesCurrentAddressAndClosesWindow() throws Exception
  { start("mode=1");
    create("t");
    assertTrue(get("?wrk=intcht&tpc=t").contains("window.open('"+url+"?wrk=sgst&tpc=t'"));
    String frames=get("?wrk=sgst&tpc=t");
    assertTrue(frames.contains("?wrk=sgst1&tpc=t\">") && frames.contains("<frame name=\"sup\""));
    assertTrue(get("?wrk=sgst1&tpc=t").contains("<input type=hidden name=\"mode\" value=\"1\">"));
    // A go with mode=1 sets the address and closes the suggestion window.
    assertTrue(post("", "wrk=go&tpc1=t&mode=1&fname=www.tip.org").contains("parent.window.close();"));
    assertEquals("http://www.tip.org", current("t"));
  }

  @Test public void lookSettingsAreUsedAndBadValuesFallBack() throws Exception
  { start("bgcolor=#123456\nface=Arial\nsize=2\nframe1=50%,50%\nframe2=100,*\ntimeout1=x\nmsglen=20\nchat=2");
    assertTrue(get("").contains("<body bgcolor=\"#123456\">\n<font color=\"#000000\" size=\"2\" face=\"Arial\">"));
    assertTrue(create("t").contains("<frameset rows=\"*,50%,50%\""));
    assertTrue(post("", "wrk=jn&tpc=t").contains("<frameset cols=\"100,*\""));
    assertTrue(get("?wrk=clnt&tpc=t").contains("setTimeout(\"ff()\",10000);"));
    assertTrue(get("?wrk=inptcht1&tpc=t").contains("size=\"20\" name=\"chtmsg\""));
  }
}
