// Stand-in for the remote instantiating service, which can't be had here: a small working
// replacement on localhost, written from what InstantiatingServiceClient sends.
// Start: java stubs/InstantiatingService.java <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Takes a POST of multipart/form-data with the parts task (a zip), mode (GIVEN) and specs
 * ({@code <cvvp><vp name="n">3</vp></cvvp>}) and answers the task's entries as a zip, var-spec.xml
 * left out, with every ${name} replaced by the value given for name. Anything else answers 400.
 */
public class InstantiatingService {

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", InstantiatingService::handle);
    server.start();
    System.out.println("InstantiatingService stand-in listening on localhost:" + args[0]);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    byte[] answer;
    int status = 200;
    try {
      Map<String, byte[]> parts = parts(exchange);
      if (!parts.keySet().containsAll(java.util.List.of("task", "mode", "specs"))) {
        throw new IllegalArgumentException("missing part: task, mode and specs are needed");
      }
      if (!"GIVEN".equals(new String(parts.get("mode"), StandardCharsets.UTF_8))) {
        throw new IllegalArgumentException("unknown mode, only GIVEN is served");
      }
      answer = instantiate(parts.get("task"), values(parts.get("specs")));
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    } catch (Exception e) {
      status = 400;
      answer = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
    }
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  /** Splits the body at the boundary; bytes map one to one onto ISO-8859-1 characters. */
  private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
    if (!type.startsWith("multipart/form-data") || !boundary.find()) {
      throw new IllegalArgumentException("not multipart/form-data");
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    Map<String, byte[]> parts = new HashMap<>();
    Pattern name = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"");
    for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
      int end = part.indexOf("\r\n\r\n");
      Matcher m = name.matcher(part);
      if (end >= 0 && m.find() && m.start() < end && part.endsWith("\r\n")) {
        parts.put(m.group(1), part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return parts;
  }

  private static Map<String, String> values(byte[] specs) throws Exception {
    NodeList vps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(specs)).getElementsByTagName("vp");
    Map<String, String> values = new HashMap<>();
    for (int i = 0; i < vps.getLength(); i++) {
      Element vp = (Element) vps.item(i);
      values.put(vp.getAttribute("name"), vp.getTextContent());
    }
    return values;
  }

  private static byte[] instantiate(byte[] task, Map<String, String> values) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    int entries = 0;
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(task));
         ZipOutputStream out = new ZipOutputStream(result)) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; entries++) {
        if (entry.getName().equals("var-spec.xml")) {
          continue;
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (Map.Entry<String, String> value : values.entrySet()) {
          text = text.replace("${" + value.getKey() + "}", value.getValue());
        }
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    if (entries == 0) {
      throw new IllegalArgumentException("task is not a zip");
    }
    return result.toByteArray();
  }
}
