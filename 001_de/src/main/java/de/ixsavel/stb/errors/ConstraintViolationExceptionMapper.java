/*
 * Turns bean validation failures into a 400 response whose JSON body is an ErrorMessage with one
 * text per violation. toResponse maps each violation through getMessage. getMessage names the
 * failing element from the property path and appends the validator's own message.
 */
package de.ixsavel.stb.errors;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ElementKind;
import javax.validation.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

    @Override
    public Response toResponse(final ConstraintViolationException exception) {
        List<String> errors = exception.getConstraintViolations().stream()
            .map(this::getMessage)
            .collect(Collectors.toList());

        ErrorMessage errorMessage =
            new ErrorMessage(Response.Status.BAD_REQUEST.getStatusCode(), "Unable to process JSON", errors);

        return Response.status(Response.Status.BAD_REQUEST)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(errorMessage).build();

    }

    private String getMessage(final ConstraintViolation<?> violation) {

        // Holds the last parameter or return-value node seen, and is used only when the path has
        // no property nodes.
        Path.Node what = null;
        List<String> propertyNames = new ArrayList<>();

        for (Path.Node node : violation.getPropertyPath()) {
            switch (node.getKind()) {
                case PROPERTY:
                    propertyNames.add(node.getName());
                    break;
                case PARAMETER:
                    what = node;
                    break;
                case RETURN_VALUE:
                    what = node;
                    break;
                default:
                    break;

            }
        }
        String name = String.join(".", propertyNames);

        // Example: the kinds METHOD, PARAMETER "arg0", PROPERTY "address", PROPERTY "city" give
        // "address.city <message>". METHOD then PARAMETER "arg0" gives "arg0 <message>", and
        // METHOD then RETURN_VALUE gives "Server response <message>". With neither kind of node
        // the name stays empty, so the text starts with a space.
        if (propertyNames.isEmpty() && what != null) {
            if (what.getKind() == ElementKind.RETURN_VALUE) {
                name = "Server response";
            }
            else {
                name = what.getName();
            }
        }
        return name + " " + violation.getMessage();
    }
}
