/*
 * Describes one file listed in an update manifest. needDownload decides whether the local copy
 * under a base directory is present, complete and matches the expected digest. The installed flag
 * is runtime-only and excluded from JSON, and toString shows only the file name.
 */
package de.ixsavel.stb.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.ixsavel.stb.services.update.UpdateFileResult;
import de.ixsavel.stb.utils.HashingUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFileInfo {
	private static final Logger logger = LoggerFactory.getLogger(UpdateFileInfo.class);

	@JsonProperty
	public String fileName;
	@JsonProperty
	public String fileHash;
	@JsonProperty
	public long fileSize;
	@JsonProperty
	public FwComponent fwComponent;
	@JsonIgnore
	public boolean installed;

	/**
	 * Funktion Prüft ob für diese Datei noch ein Download in $basePath notwendig ist
	 *
	 * @param basePath   Pfad (Verzeichnis) unter dem die Datei gespeichert sein sollte
	 * @param digestAlgo zu verwendender Digest Algo
	 * @return Status mit dem Ergebniss
	 */
	public UpdateFileResult needDownload(Path basePath, String digestAlgo) {
		if (installed) {
			logger.debug("Installed already");
			return UpdateFileResult.VALID;
		}
		// Normalizing both paths before the startsWith check rejects names that climb out of the
		// directory: base /upd with fileName ../etc/x resolves to /etc/x and yields NOT_VALID.
		Path baseDir = basePath.toAbsolutePath().normalize();
		Path target = baseDir.resolve(this.fileName).normalize();
		if (!target.startsWith(baseDir)) {
			logger.warn("File {} is outside of {}", this.fileName, baseDir);
			return UpdateFileResult.NOT_VALID;
		}
		File file = target.toFile();
		// A fileSize of zero or less skips the length check. A shorter file needs more data, while
		// a longer one falls through to the digest check.
		if (!file.exists() || (this.fileSize > 0 && file.length() < this.fileSize)) {
			logger.debug("File {} need data exists:{} {}=={}", this.fileName, file.exists(), file.length(), this.fileSize);
			return UpdateFileResult.NEED_DATA;
		}
		try {
			// Compares the digest by exact string equality, so a null fileHash or a difference in
			// letter case gives NOT_VALID.
			String currentFileHash = HashingUtil.calcDigest(file, digestAlgo);
			logger.debug("For {} check {}=={}", file, currentFileHash, this.fileHash);
			return currentFileHash.equals(this.fileHash) ? UpdateFileResult.VALID : UpdateFileResult.NOT_VALID;
		} catch (IOException | NoSuchAlgorithmException e) {
			return UpdateFileResult.NOT_VALID;
		}
	}

	@Override
	public String toString() {
		return "UpdateFileInfo{" +
				"fileName='" + fileName + '\'' +
				'}';
	}
}
