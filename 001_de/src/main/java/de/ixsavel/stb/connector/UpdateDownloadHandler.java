/*
 * Fetches the request's download entries one after another over a single kept-alive HTTP/1.1
 * connection, writing each body into its destination file. When a file already exists, the request
 * asks for only its remaining bytes with a Range header. channelActive inserts an HTTP codec
 * before this handler and sends the first GET. channelRead0 reacts to the status (200 restarts the
 * file, 206 moves to the range start, anything else fails), copies body chunks into
 * currentOutputStream, and on the last chunk either requests the next entry or closes the channel
 * and posts COMPLETE. Every step ends with an explicit read() so the next message is fetched, and
 * exceptions or closes while a file is open are reported as ERROR.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;
import com.google.common.io.ByteStreams;

import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.update.UpdateDownloadEntry;
import de.ixsavel.stb.events.update.UpdateRequestEvent;
import de.ixsavel.stb.events.update.UpdateResponseEvent;

import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Optional;
import java.util.Queue;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDownloadHandler extends SimpleChannelInboundHandler<HttpObject> {

    private static final Logger log = LoggerFactory.getLogger(UpdateDownloadHandler.class);

    /**
     * Entries not yet requested, in request order; sendRequest takes one off each time, so
     * emptiness after a finished file decides between the next request and COMPLETE.
     */
    private Queue<UpdateDownloadEntry> pathsToDownload;
    private EventBus eventBus;
    private URI downloadBaseUri;
    private UpdateRequestEvent event;
    private ApplicationConfig config;

    /**
     * Stream of the file being downloaded: opened in sendRequest and null after the last chunk, an
     * error status or a close, in which case further data is ignored.
     */
    private FileOutputStream currentOutputStream;

    /**
     * Creates a new update download handler
     *
     * @param downloadBaseUri
     * @param event
     * @param eventBus
     * @param config
     */
    public UpdateDownloadHandler(URI downloadBaseUri, UpdateRequestEvent event, EventBus eventBus, ApplicationConfig config) {
        this(downloadBaseUri, event, eventBus, config, true);
    }

    /**
     * Creates a new update download handler
     *
     * @param downloadBaseUri
     * @param event
     * @param eventBus
     * @param config
     * @param autoRelease
     */
    public UpdateDownloadHandler(URI downloadBaseUri, UpdateRequestEvent event, EventBus eventBus, ApplicationConfig config, boolean autoRelease) {
        // With autoRelease true, which the short constructor passes, the base class releases each
        // HttpObject after channelRead0, so content buffers are not released here.
        super(autoRelease);
        this.downloadBaseUri = downloadBaseUri;
        this.event = event;
        this.eventBus = eventBus;
        // The request must carry at least one entry, because channelActive calls sendRequest,
        // whose remove() throws NoSuchElementException on an empty queue.
        pathsToDownload = new ArrayDeque<>(Arrays.asList(event.getDownloadEntries()));
        this.config = config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws FileNotFoundException {
        // In the pipeline built by UpdateClient the last handler is this one, so the logger and
        // codec land directly before it and after the SSL handler.
        final String handlerName = ctx.pipeline().lastContext().name();
        // Add the http handler
        ctx.pipeline().addBefore(handlerName, "httpLogger", new LoggingHandler(LogLevel.INFO));
        ctx.pipeline().addBefore(handlerName, "httpCodec", new HttpClientCodec());
        // initiate the downloading of the first file
        sendRequest(ctx.channel());
        // receive the response
        ctx.channel().read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {

        if (msg instanceof HttpResponse) {
            // response headers
            final HttpResponse response = (HttpResponse) msg;
            log.debug("Received response: {}", response);
            if (response.status().equals(HttpResponseStatus.OK)) {
                // success: the whole file comes, so a partial file from before is emptied first
                log.info("File download started");
                // The stream was opened in append mode, and after truncating to 0 its appends
                // start again at offset 0.
                currentOutputStream.getChannel().truncate(0);
            } else if (response.status().equals(HttpResponseStatus.PARTIAL_CONTENT)) {
                // we successfully resume a previous download
                log.info("Partial file download started");
                // When the Optional is empty or has no start, the position is left unchanged.
                Optional<HttpContentRange> contentRange = HttpContentRange.parse(response.headers().get(HttpHeaderNames.CONTENT_RANGE));
                // skip to the start position of the range
                contentRange.ifPresent(httpContentRange -> {
                    if (httpContentRange.getStart() != null) {
                        log.debug("Will set the write position to {}", httpContentRange.getStart());
                        final FileChannel ch = currentOutputStream.getChannel();
                        try {
                            ch.position(httpContentRange.getStart().longValue());
                        } catch (IOException e) {
                            log.warn("Could not set the write position to {}", httpContentRange.getStart(), e);
                        }
                    }
                });
            } else {
                // error
                log.error("File download failed {}", response);
                // Nulling the stream before the channel closes means channelInactive posts no
                // second ERROR.
                currentOutputStream.close();
                currentOutputStream = null;
                // close the channel
                ctx.channel().close();
                eventBus.post(new UpdateResponseEvent(event.getUpdateProfile(), EventType.ERROR));
            }

        } else if (msg instanceof HttpContent) {
            // content chunks
            final HttpContent content = (HttpContent) msg;
            // Null after an error status or after the last chunk, so stray chunks arriving then
            // are dropped.
            if (currentOutputStream != null) {
                ByteBufInputStream bbi = new ByteBufInputStream(content.content());
                ByteStreams.copy(bbi, currentOutputStream);
                // LastHttpContent is also HttpContent, so the final chunk's bytes are copied above
                // before the file is closed.
                if (msg instanceof LastHttpContent) {
                    log.debug("LastHttpContent {}", pathsToDownload);
                    log.info("Download complete {}", currentOutputStream.getChannel().position());
                    currentOutputStream.close();
                    currentOutputStream = null;
                    if (pathsToDownload.isEmpty()) {
                        // no more files to download
                        ctx.channel().close();
                        // notify observers
                        eventBus.post(new UpdateResponseEvent(event.getUpdateProfile(), EventType.COMPLETE));
                    } else {
                        // The next entry goes out on the same keep-alive connection.
                        sendRequest(ctx.channel());
                    }
                }
            } else {
                log.info("Ouput stream was closed, but still got data. Ignore");
            }
        }
        // Without this explicit read the channel would stay idle, since nothing else here requests
        // the next message.
        ctx.channel().read();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Caught an exception", cause);
        // The download ends with ERROR: closing the output stream posts it, else it is posted here.
        if (currentOutputStream != null) {
            closeOutputStream();
        } else {
            eventBus.post(new UpdateResponseEvent(event.getUpdateProfile(), EventType.ERROR));
        }
        // The close then runs channelInactive, which finds the stream already null and posts
        // nothing more.
        ctx.channel().close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // close output stream if there is one
        if (currentOutputStream != null) {
            // A stream still open here means the last chunk never arrived, so the download counts
            // as failed; after COMPLETE or an error status the stream is already null.
            closeOutputStream();
        }
        ctx.channel().close();
    }

    private void closeOutputStream() {
        try {
            log.info("Channel closed before download was complete {}", currentOutputStream.getChannel().position());
            // close the file
            currentOutputStream.close();
            // Posted only after the file closed without an IOException; if close throws, the
            // exception is only logged.
            eventBus.post(new UpdateResponseEvent(event.getUpdateProfile(), EventType.ERROR));
        } catch (IOException e) {
            log.info("Exception while closing the output stream", e);
        } finally {
            // Cleared in every case, so a later close or exception does not handle the same stream
            // twice.
            currentOutputStream = null;
        }
    }

    /**
     * Sends a new HTTP GET Request
     *
     * @param channel
     * @throws FileNotFoundException If the file could not be opened
     */
    private void sendRequest(Channel channel) throws FileNotFoundException {
        // TODO write error handler if we are out of downloads here we will get an error
        final UpdateDownloadEntry entry = pathsToDownload.remove();
        final URI currentUri = UriBuilder.fromUri(downloadBaseUri).path(entry.getSrcPath()).build();
        final File destFile = entry.getDstFile();
        log.info("Start download from {}", currentUri);
        log.debug("Download into the file {}", destFile);

        // Only the path goes into the request line, so any query in the base URI is not sent.
        final HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, currentUri.getPath());
        final HttpHeaders headers = request.headers();
        headers.set(HttpHeaderNames.HOST, currentUri.getHost());
        headers.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
        if (destFile.exists()) {
            // A 1000-byte existing file gives "bytes=1000-", asking for everything from offset
            // 1000; the server may answer 206 with that range or 200 with the whole file.
            headers.set(HttpHeaderNames.RANGE, "bytes=" + destFile.length() + "-");
        }
        // Append mode keeps the bytes already on disk for a resume, and a FileNotFoundException
        // here propagates out of channelActive or channelRead0.
        currentOutputStream = new FileOutputStream(destFile, true);
        log.debug("Will send the request: {}", request);
        // DefaultHttpRequest carries headers only, so the empty last content is written afterwards
        // to complete the message for the codec.
        channel.writeAndFlush(request).addListener(future -> channel.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT));
    }
}
