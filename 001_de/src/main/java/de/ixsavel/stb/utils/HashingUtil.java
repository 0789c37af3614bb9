package de.ixsavel.stb.utils;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class HashingUtil.
 */
public final class HashingUtil {

    /** The Constant logger. */
    private static final Logger logger = LoggerFactory.getLogger(HashingUtil.class);

    /** file buffer size */
    private static final int KBYTES = 8;

    /** default digest mapper */
    private static Map<String, String> digestMapper =
        ImmutableMap.of("sha-256", "256",
                        "sha-384", "384",
                        "sha-512", "512");
    /**
     * Private constructor to prevent instantiation.
     */
    private HashingUtil() {
        super();
    }

    /**
     * Calculates the digest.
     *
     * @param data
     *            the data
     * @param digestAlgo
     *            the digest algorithm
     * @return the string
     */
    public static String calcDigest(String data, String digestAlgo) {
        // Encodes as UTF-8, so the digest does not depend on the platform charset.
        return calcDigest(data.getBytes(StandardCharsets.UTF_8), digestAlgo);
    }

    /**
     * Calculates the digest.
     *
     * @param data
     *            the data
     * @param digestAlgo
     *            the digest algorithm
     * @return the string
     */
    public static String calcDigest(byte[] data, String digestAlgo) {
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgo);
            digest.update(data);
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is raised unchecked here, unlike the file variant, which
            // declares NoSuchAlgorithmException.
            throw new IllegalStateException("digest does not exist", e);
        }
    }

    /**
     * Calculates the digest in java
     * @param file       File to get the digest from
     * @param digestAlgo String name of the algorithm
     * @return           String of the digest
     * @throws IOException Called when an IO-operation fail or was interrupted
     * @throws NoSuchAlgorithmException Called in case the MessageDigest was not
     * found
     */
    private static String calcDigestInternal(File file,
                                             String digestAlgo)
                                                 throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(digestAlgo);

        try (InputStream input = new FileInputStream(file)) {
            // Reads in 8192-byte blocks, so memory use does not grow with file size.
            byte[] buffer = new byte[KBYTES * 1024];
            for (int len = input.read(buffer); len != -1; len = input.read(buffer)) {
                digest.update(buffer, 0, len);
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        }
    }

    /**
     * Calculates the digest.
     *
     * @param file
     *            the file to calculate the digest
     * @param digestAlgo
     *            the digest algorithm
     * @return the string
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String calcDigest(File file,
                                    String digestAlgo) throws IOException, NoSuchAlgorithmException {

        // Keys are lower case, so "SHA-256" also selects the shasum path. Any other name goes
        // straight to MessageDigest, which throws NoSuchAlgorithmException if the algorithm is
        // unsupported.
        if (!digestMapper.containsKey(digestAlgo.toLowerCase(Locale.US))) {
            logger.error("Unknown algorithm");
            return calcDigestInternal(file, digestAlgo);
        }

        ProcessBuilder processBuilder = new ProcessBuilder();
        // The bit length comes from digestMapper, e.g. sha-384 becomes "-a 384", and the file is
        // given by absolute path.
        processBuilder.command(Arrays.asList("shasum", "-b", "-a",
                               digestMapper.get(digestAlgo.toLowerCase(Locale.US)),
                               file.getAbsolutePath()));

        try {
            Process process = processBuilder.start();
            int processResult = process.waitFor();
            String processOutput = new String(
                ByteStreams.toByteArray(process.getInputStream()),
                Charset.defaultCharset());
            if (processResult != 0) {
                logger.error("Process error {}", processOutput);
                // Every failure of the external tool falls back to hashing in Java, so callers get
                // a digest either way.
                return calcDigestInternal(file, digestAlgo);
            } else {
                // Only the first non-empty line is read; it holds the hex digest followed by the
                // file name.
                String result = Splitter.on('\n')
                    .trimResults()
                    .omitEmptyStrings()
                    .splitToList(processOutput)
                    .get(0);
                Pattern p = Pattern.compile("^([A-Fa-f0-9]+)\\s+(.+)$");
                Matcher matcher = p.matcher(result);
                if (matcher.matches()) {
                    // shasum prints hex. Decoding it and re-encoding as Base64 makes this path
                    // return the same string as calcDigestInternal, e.g. 32 bytes and 44
                    // characters for SHA-256.
                    return Base64.getEncoder().encodeToString(BaseEncoding.base16().lowerCase().decode(matcher.group(1)));
                }
                logger.error("Process output invalid: {}", processOutput);
                return calcDigestInternal(file, digestAlgo);
            }
        } catch (IOException | InterruptedException e) {
            logger.error("Process error ", e);
            return calcDigestInternal(file, digestAlgo);
        }
    }
}
