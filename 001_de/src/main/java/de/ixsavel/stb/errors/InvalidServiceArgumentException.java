/*
 * Web exception that keeps a detail text apart from the exception's own message; the response it
 * carries depends on the constructor chosen. The detail is available through getDetailMessage and
 * toString but is not passed to the superclass.
 */
package de.ixsavel.stb.errors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class InvalidServiceArgumentException extends WebApplicationException {
    private static final long serialVersionUID = 7214410913545360690L;
    private final String detailMessage;

    /**
     * No response is given, so WebApplicationException uses its default status 500.
     */
    public InvalidServiceArgumentException(String message) {
        this.detailMessage = message;
    }

    public InvalidServiceArgumentException(String message, Response response) {
        super(response);
        this.detailMessage = message;
    }

    public InvalidServiceArgumentException(String message, int status) {
        super(status);
        this.detailMessage = message;
    }

    public InvalidServiceArgumentException(String message, Response.Status status) {
        super(Response.status(status).build());
        this.detailMessage = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    @Override
    public String toString() {
        return super.toString() + " detailMessage='" + detailMessage + '\'';
    }


}
