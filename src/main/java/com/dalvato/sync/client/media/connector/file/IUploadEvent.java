package com.dalvato.sync.client.media.connector.file;

/**
 * Interface to communicate upload progress to the UI.
 *
 */
public interface IUploadEvent {

	/**
	 * Notification send at beginning of sync.
	 *
	 * @param fileIds array of file IDs that will be synchronized.
	 * @param fileSizes array of file sizes, in same order of fileIds.
	 */
	void start(long[] fileIds, long[] fileSizes);

	/**
	 * Notification send at end of sync.
	 *
	 * @param success Set to true if sync was successful.
	 */
	void end(boolean success);

	/**
	 * Notification send just before upload a file to the server.
	 *
	 * @param fileId ID of file that will be uploaded.
	 * @param index index of file in the array passed to the start() method.
	 */
	void startFile(long fileId, int index);

	/**
	 * Notification send just after uploading a file.
	 *
	 * @param fileId ID of file that has been uploaded.
	 * @param index index of file in the array passed to the start() method.
	 * @param status status of the upload.
	 */
	void endFile(long fileId, int index, int status);

}
