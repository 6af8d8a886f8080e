/*
 * Starts the JavaFX client. main resolves the address of the instantiating service, sets up the
 * shared static log and launches the application; start then loads the FXML layout and hands the
 * address and host services to its controller. The address is taken from the first source that
 * yields one: a --service= argument, the query string of the launching command, or the system
 * property "service". If none does, usage is printed and the process exits. The static fields must
 * be set before launch, because start and the controller read them.
 */
package org.evlelin.variability.fx.gui;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.evlelin.variability.fx.gui.exec.Controller;
import org.evlelin.variability.util.io.Logging;

public class Gui extends Application {

  /**
   * Read by Controller when it is constructed during FXML loading, so it must be assigned before
   * launch.
   */
  public static Logging log;
  
  private static String urlToInstantiator;


  @Override
  public void start(Stage primaryStage) {
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getResource("gui.fxml"));
      Region root = loader.load();
      Controller c = loader.getController();
      // The controller's initialize has already run inside load, so this address is only available
      // to its later event handlers.
      c.setInstantiatorUrl(urlToInstantiator);
      c.setHostServices(getHostServices());

      Scene scene = new Scene(root);

      primaryStage.setTitle("ProFormA Variability GUI");
      primaryStage.setScene(scene);
      // Loads four icon sizes from resources named by size, for example "icon16.png" and
      // "icon96.png".
      Arrays.asList(16, 32, 48, 96).forEach(sz -> primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("icon"+sz+".png"))));
      primaryStage.show();
    } catch (IOException e) {
      // If the layout fails to load, the error is only printed and the stage is never shown.
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    fixXmlIssueOnJavaWebStart();
    setUrlOrDie(args);
    // Must come after the URL lookup and before launch, so that Gui.log is non-null when the
    // controller is created.
    setLogging();
    launch();
  }

  /**
   * Forces the JDK's built-in XSLT transformer factory.
   */
  public static void fixXmlIssueOnJavaWebStart() {
    System.setProperty("javax.xml.transform.TransformerFactory","com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
  }

  private static void setUrlOrDie(String[] args) {
    urlToInstantiator = searchArgsForServiceUrl(args);
    // An empty result means no --service= argument was given.
    if (urlToInstantiator.isEmpty()) {
      QueryValueExtractor extractor = createQueryValueExtractor();
      urlToInstantiator = searchUrlParametersForServiceUrl(extractor);
      try {
        // The question id is parsed only to be printed. If it is absent, extract returns "" and
        // Integer.valueOf throws; both printouts are then skipped, but the URL already found is
        // kept.
        int questionId = Integer.valueOf(extractor.extract("question_id"));
        System.out.println("-----------------------");
        System.out.println("  URL to instantiating service found: "  + urlToInstantiator);
        System.out.println("  Question ID found: "  + questionId);
        System.out.println("-----------------------");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // searchUrlParametersForServiceUrl returns "" on any failure, so the system property is the
    // last fallback. It may be null, which is why the check below tests for null as well.
    if (urlToInstantiator.isEmpty())
      urlToInstantiator = System.getProperty("service");

    if (urlToInstantiator == null || urlToInstantiator.isEmpty()) {
      printUsage();
      // Ends the process with a non-zero status before any window is created.
      System.exit(-1);
    }
    System.out.println("fx.gui.Gui: using URL "+ urlToInstantiator);
  }

  /**
   * Takes everything after "--service=", so a URL may itself contain "="; an empty value falls
   * through to the other lookups.
   */
  private static String searchArgsForServiceUrl(String[] args) {
    for (String arg : args) {
      if (arg.startsWith("--service="))
        return arg.substring("--service=".length());
    }
    return "";
  }

  private static String searchUrlParametersForServiceUrl(QueryValueExtractor extractor) {
    try {
      return URLDecoder.decode(extractor.extract("service"), "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }


  private static QueryValueExtractor createQueryValueExtractor() {
    String command = System.getProperty("sun.java.command");
    // Everything after the first "?" is treated as the query. Example: "Main
    // x?service=a&question_id=3" gives "service=a&question_id=3". Without a "?", indexOf returns
    // -1 and the whole command string is used.
    String query = command.substring(command.indexOf("?") + 1);
    return new QueryValueExtractor(query, "&", "=");
  }

  private static void printUsage() {
    System.out.println("No value for URL for instantiating service found. Please set using one of the following options:");
    System.out.println(" * call main using java -jar /path/to/VariabilityGui.jar --service=<URL>");
    System.out.println(" * call JNLP file with query \"?service=<URL>\"");
    System.out.println(" * set property value for \"service\"");
  }


  private static void setLogging() {
    Logging.setLoggingLevel(Logging.LoggingLevel.ERROR);
    log = new Logging(Gui.class.getName(), Logging.Target.STDOUT);
    log.enableTimestamps();
  }


  /**
   * Parses a query string once into a key-to-value map that later lookups read.
   */
  private static class QueryValueExtractor {

    private Map<String, String> queryMap = new HashMap<>();

    public QueryValueExtractor(String queries, String querySeparator, String keyValueSeparator) {
       this(queries.split(querySeparator), keyValueSeparator);
    }

    public QueryValueExtractor(String[] queries, String keyValueSeparator) {
      for (String query : queries) {
        // Only the text between the first and second separator becomes the value. "a=b=c" maps "a"
        // to "b".
        String[] keyValue = query.split(keyValueSeparator);
        // skip parts that are not key/value pairs
        if (keyValue.length < 2)
          continue;
        // For a repeated key, the last occurrence wins.
        queryMap.put(keyValue[0], keyValue[1]);
      }
    }

    /**
     * Returns "" rather than null for an unknown key, so callers can call isEmpty without a null
     * check.
     */
    public String extract(String name) {
      if (containsQueryFor(name))
        return queryMap.get(name);

      return "";
    }

    public boolean containsQueryFor(String name) {
      return queryMap.containsKey(name);
    }

  }
}
