/*
 * Serves static files packaged on the classpath under /swagger and /sim, such as the Swagger UI
 * and the generated swagger.json. Both wildcard handlers map an empty path to index.html and
 * reject paths with a parent segment. They then open the matching classpath resource and pick a
 * content type from the file suffix. containsParentSegment is the guard they share.
 */
package de.ixsavel.stb.resources;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(hidden = true)
@Path("/")
public class SwaggerResource {

    private static final Logger logger = LoggerFactory.getLogger(SwaggerResource.class);

    /**
     * This literal path outranks the /swagger/{path:.*} template in JAX-RS matching, so
     * swagger.json is sent here with a JSON content type instead of the suffix rule's text/html.
     */
    @GET
    @Path("/swagger/swagger.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwagger() {
        InputStream in = getClass().getResourceAsStream("/swagger/swagger.json");
        return Response.ok().entity(in).build();
    }

    @GET
    @Path("/swagger/{path:.*}")
    public Response Get(@PathParam("path") String path) throws IOException {
        // An empty capture, as for a request to /swagger/, serves the UI's entry page.
        if (path.isEmpty()) {
            path = "index.html";
        }
        if (containsParentSegment(path)) {
            throw new NotFoundException("No file: /swagger/" + path);
        }
        InputStream in = getClass().getResourceAsStream("/swagger/" + path);
        if (in == null) {
            throw new NotFoundException("No file: /swagger/" + path);
        }

        logger.debug("Path: {} {} ", path, in.available());

        Response.ResponseBuilder response = Response.ok().entity(in);
        // Only .css and .js get their own types; any other suffix is sent as text/html.
        if (path.endsWith(".css")) {
            response.type("text/css");
        } else if (path.endsWith(".js")) {
            response.type("text/javascript");
        } else {
            response.type(MediaType.TEXT_HTML);
        }

        return response.build();
    }

    @GET
    @Path("/sim/{path:.*}")
    public Response GetSim(@PathParam("path") String path) throws IOException {
        if (path.isEmpty()) {
            path = "index.html";
        }
        if (containsParentSegment(path)) {
            throw new NotFoundException("No file: /sim/" + path);
        }
        InputStream in = getClass().getResourceAsStream("/sim/" + path);
        if (in == null) {
            throw new NotFoundException("No file: /sim/" + path);
        }

        logger.debug("Path: {} {} ", path, in.available());

        Response.ResponseBuilder response = Response.ok().entity(in);
        if (path.endsWith(".css")) {
            response.type("text/css");
        } else if (path.endsWith(".js")) {
            response.type("text/javascript");
        } else {
            response.type(MediaType.TEXT_HTML);
        }

        return response.build();
    }

    /**
     * Splits on both slash and backslash and flags a segment equal to exactly two dots; e.g.
     * css/../x and a\..\b are rejected, while a..b is not, because its only segment is a..b.
     */
    private static boolean containsParentSegment(String path) {
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

}
