/*
 * Sends a task file and a variability specification to a remote service as a multipart form, and
 * saves the bytes it returns to a local file. The constructor fixes the service address. Each
 * instantiate call builds its own JAX-RS client, posts three parts (the task file, a fixed mode
 * value and the spec as XML), then closes the client whether or not the copy succeeds.
 */
package org.evlelin.variability.fx.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.evlelin.variability.transfer.CV;
import org.evlelin.variability.transfer.CVVp;

public class InstantiatingServiceClient {

  private final String url;


  public InstantiatingServiceClient(String instantiatingServiceUrl) {
    this.url = instantiatingServiceUrl;
  }

  public void instantiate(String inputFile, String taskZipDestination, CV cv) throws IOException {
    // The multipart feature must be registered, or the client cannot write the MultiPart entity. A
    // new client is made per call and closed in the finally block below.
    Client client = ClientBuilder.newClient().register(MultiPartFeature.class);

    final MultiPart formData = new MultiPart(MediaType.MULTIPART_FORM_DATA_TYPE);
    final FileDataBodyPart task = new FileDataBodyPart("task", new File(inputFile));
    final FormDataBodyPart mode = new FormDataBodyPart("mode", "GIVEN");
    // The CV is wrapped by CVVp.create and sent as an XML part named "specs", next to the "task"
    // file part and the constant "mode" value.
    final FormDataBodyPart specs = new FormDataBodyPart("specs", CVVp.create(cv), MediaType.APPLICATION_XML_TYPE);

    formData.bodyPart(task).bodyPart(mode).bodyPart(specs);

    // The request asks for an octet-stream response and reads the body as a raw InputStream, so
    // any error the service raises surfaces here before anything is copied.
    try (final InputStream stream = client.target(url).request("application/octet-stream").post(Entity.entity(formData, formData.getMediaType()), InputStream.class)) {
      // Overwrites any file already at the destination; the stream and the client are closed
      // afterwards.
      Files.copy(stream, new File(taskZipDestination).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      client.close();
    }
  }
}
