/*
 * Downloads a media item over HTTP on a new low-priority thread into a uniquely named file under
 * the item's save path, and reports start, progress, finish or error to the item. Free space is
 * checked before connecting, and the name of each file being written is kept in the static
 * fileNameList so that other downloads skip it when picking a name. After a video finishes, a
 * subtitle file is fetched the same way on the same thread. An IOException restarts the download
 * through doDownload, counted by a static retryCount shared by every instance and by subtitle
 * fetches, while terminate stops the read loops of this instance.
 */
package com.samsung.android.allshare.service.mediashare.download;

import android.os.StatFs;

import app.control.ControlApi;

import com.samsung.android.allshare.Item;
import com.samsung.android.allshare.extension.SECVideoCaption;
import com.samsung.android.allshare.framework.core.mediashare.data.common.DLog;
import com.sec.android.allshare.iface.IBundleHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader {
	/**
	 * One 512 KiB buffer is allocated for each download attempt and for each subtitle fetch.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 512 * 1024;

	private final String mTag;
	public static final int FILESHARE_HTTP_READ_TIMEOUT = 25000; // ms
	/**
	 * Written by the caller's thread and read by download threads, so it is volatile; because
	 * doDownload clears it, a new doDownload also cancels a pending terminate for any thread of
	 * this instance still running.
	 */
	private volatile boolean mIsTerminated;
	/**
	 * Holds bare file names, not paths, so a name being written in one directory also counts as
	 * taken in any other; each access in this class holds the list's own lock.
	 */
	public static final ArrayList<String> fileNameList = new ArrayList<String>();

	public FileDownloader() {
		mTag = getClass().getSimpleName();
		mIsTerminated = false;
	}
	
	/**
	 * Creates the last directory of the save path if missing, then compares free bytes (block size
	 * times available blocks, e.g. 4096 × 1000 = 4,096,000) with the item size; a size of 0 always
	 * passes, and a path StatFs rejects gives false.
	 */
	private boolean isDownloadableSize(final DownloadItem item) {
		boolean retVal = true;
		try {
			File savePathFile = new File(item.getSevePath());
			if (savePathFile.exists() == false) {
				savePathFile.mkdir();
				DLog.w(mTag, "isDownloadableSize", "savePathFile.exists  == false : make new directory");
			}
			
			StatFs stat = new StatFs(item.getSevePath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long availableMemory = blockSize * availableBlocks;
			
			if (availableMemory < item.getSize()) {
				DLog.w(mTag, "isDownloadableSize", "availableMemory :" +  availableMemory + ", ItemSize is : "  + item.getSize());
				retVal = false;
			}
		} catch (IllegalArgumentException e) {
			DLog.w(mTag, "isDownloadableSize", "Check Memory Full: " + e);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns at once; every result reaches the caller only through the item's notify callbacks
	 * from the new thread.
	 */
	public void doDownload(final DownloadItem item) {

		// Clears any earlier terminate.
		mIsTerminated = false;
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				DLog.v(mTag, "doDownload", "Thread Start!!!");

				if (!isDownloadableSize(item)) {
					DLog.v(mTag, "doDownload", "Thread End, not enough memory!!!");
					item.notifyError(new IOException("not_enough_memory"));
				} else {
					File file = null;
					FileOutputStream fos = null;
					BufferedOutputStream bos = null;
					InputStream is = null;
					try {
						byte[] byteArray = new byte[DEFAULT_CHUNK_SIZE];
						final URL url = new URL(item.getURI());
						final Proxy noProxy = Proxy.NO_PROXY;
						// Connects without a proxy, with a 10 s connect timeout and a 25 s read
						// timeout; the user agent is null when no requestor is set.
						final HttpURLConnection conn = (HttpURLConnection) url.openConnection(noProxy);
						conn.setConnectTimeout(10000);
						conn.setRequestMethod("GET");
						conn.setRequestProperty("USER-AGENT", ControlApi.requestor == null ? null
								: ControlApi.requestor.defaultUserAgent);
						conn.setReadTimeout(FILESHARE_HTTP_READ_TIMEOUT);

						is = conn.getInputStream();

						// Choosing and reserving the name under one lock keeps two threads from
						// taking the same name; if no free name is found, file stays null and
						// opening the stream fails into the generic Exception branch.
						synchronized (fileNameList) {
							file = getArbitaryPath(item, false);
							if (file != null) {
								fileNameList.add(file.getName());
							}
						}
						// A cancel seen here creates no file; the reserved name is still released
						// by the finally block.
						if (item.isCanceled() != true) {
							item.notifyStart(file);
							fos = new FileOutputStream(file);
							bos = new BufferedOutputStream(fos);

							long downSize = 0;
							int readCount = 0;

							// Progress is reported in steps of about 1% of the size, as the bytes
							// since the last report: for 10,000,000 bytes the interval is 100,000,
							// and items under 100 bytes or of unknown size report after every
							// read.
							long interval = item.getSize() / 100;
							long acRead = 0; // Actual-read
							while (true) {
								readCount = is.read(byteArray);

								// End of stream is only accepted for items of unknown size that already received data
								if (readCount < 0) {
									if (downSize <= 0 || item.getSize() != 0) {
										// A short body for a known size is sent into the
										// IOException retry branch.
										throw new IOException("readCount -1");
									}
									break;
								}

								if (readCount > 0) {
									bos.write(byteArray, 0, readCount);
									acRead += readCount;

									if (acRead > interval) {
										if (item.isCanceled() != true) {
											item.notifyProgress(acRead);
										}

										acRead = 0;
									}
									// Adds the bytes not yet passed to notifyProgress to the
									// item's own download size.
									downSize = item.getDownloadSize() + acRead;
								}

								// Stops on an exact match with the item size without waiting for
								// end of stream.
								if (downSize == item.getSize()) {
									DLog.i(mTag, "doDownload", "downloaded-size is equal to total-size, force break..");
									break;
								}
								if (!(readCount > 0) || item.isCanceled() || mIsTerminated == true) {
									break;
								}
							}

							// Sends the bytes left over since the last step so the reported total
							// is complete.
							if (acRead > 0) {
								if ((item.isCanceled() != true)) {
									item.notifyProgress(acRead);
								}
							}

							if (mIsTerminated == true) {
								// A terminated download leaves its partial file and sends no
								// callback; the finally block still closes the streams and frees
								// the name.
								return;
							}

							// Close the file before reporting the result
							try {
								if (bos != null) {
									bos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

							// A cancel during the loop removes the partial file and sends no
							// callback.
							if (item.isCanceled() == true) {
								if (file != null) {
									file.delete();
								}
								DLog.i(mTag, "doDownload", "ITEM Canceled");
							} else {
								// A success resets the counter for every download sharing it.
								retryCount = 0;
								DLog.v(mTag, "doDownload", "retryCount reset to 0");

								item.notifyFinish(file);
								if (item.getType() == Item.MediaType.ITEM_VIDEO) {
									downloadSubtitle(item);
								}
							}
						} else {
							DLog.i(mTag, "doDownload", "Item cancelled. Do not download");
							return;
						}
					} catch (OutOfMemoryError e) {
						DLog.e(mTag, "doDownload", "OutOfMemoryError - total memory:  " + Runtime.getRuntime().totalMemory()/1024 + "KB, max memory: "+ Runtime.getRuntime().maxMemory()/1024 + "KB");
						e.printStackTrace();
						// A failed allocation after finish was reported (in the subtitle fetch) keeps
						// the finished file and its result.
						if (item.getStatus() != DownloadItem.DownloadStatus.COMPLETE) {
							if (file != null) {
								file.delete();
							}
							item.notifyError(new Exception(e));
						}
					} catch (SocketTimeoutException e) {
						if (file != null) {
							file.delete();
						}
						DLog.w(mTag, "doDownload", "Exception - " + e);
						item.notifyError(e);
					} catch (IOException e) {
						// Up to three retries, four attempts in all, each on a new thread started
						// before this one's finally block runs; after the last failure the counter
						// is reset and the error reported.
						if (item.isCanceled() != true && mIsTerminated == false) {
							DLog.w(mTag, "doDownload", "Exception - " + e);
							
							if (retryCount < 3) {
								retryCount++;
								DLog.i(mTag, "doDownload", "retryCount: " + retryCount);
								if (file != null) {
									file.delete();
								}
								doDownload(item);
							} else {
								retryCount = 0;
								if (file != null) {
									file.delete();
								}
								DLog.i(mTag, "doDownload", "retryCount: " + retryCount);
								item.notifyError(e);
							}
						} else {
							if (file != null) {
								file.delete();
							}
							DLog.i(mTag, "doDownload", "ITEM Canceled");
						}
					} catch (Exception e) {
						if (file != null) {
							file.delete();
						}

						DLog.w(mTag, "doDownload", "Exception - " + e);
						item.notifyError(e);
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (bos != null) {
								bos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (file != null) {
							synchronized (fileNameList) {
								fileNameList.remove(file.getName());
							}
						}
					}
					DLog.v(mTag, "doDownload", "Thread End!!!");
				}
			}
		});
		// The thread runs at the lowest priority.
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 * Asks SECVideoCaption for a subtitle URL built from the item URI and does nothing when it is
	 * null. The body is read to end of stream with no size check and no callbacks, and errors are
	 * only logged. An IOException retries by calling itself on the same thread, using the same
	 * retryCount as the main download.
	 */
	private void downloadSubtitle(final DownloadItem item) {
		SECVideoCaption videoCaption = new SECVideoCaption();
		String url = videoCaption.getSubTitleURL(item.getURI());
		if (url != null) {
			File rawFile = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			InputStream in = null;
			try {
				byte[] byteArray = new byte[DEFAULT_CHUNK_SIZE];
				URL rawURL = new URL(url);
				final Proxy noProxy = Proxy.NO_PROXY;
				final HttpURLConnection conn = (HttpURLConnection) rawURL.openConnection(noProxy);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("USER-AGENT", ControlApi.requestor == null ? null
						: ControlApi.requestor.defaultUserAgent);
				conn.setReadTimeout(FILESHARE_HTTP_READ_TIMEOUT);

				in = conn.getInputStream();
				synchronized (fileNameList) {
					rawFile = getArbitaryPath(item, true);
					if (rawFile != null) {
						fileNameList.add(rawFile.getName());
					}
				}
				fos = new FileOutputStream(rawFile);
				bos = new BufferedOutputStream(fos);

				int readCount = 0;

				while (true) {
					readCount = in.read(byteArray);

					if (readCount > 0) {
						bos.write(byteArray, 0, readCount);
					}

					// Ends on end of stream, and also on a read of zero bytes.
					if (!(readCount > 0)) {
						break;
					}
				}
				// A finished subtitle fetch also resets the counter shared with the main download.
				retryCount = 0;
				DLog.i(mTag, "downloadSubtitle", "retryCount reset to 0");
				
			} catch (SocketTimeoutException e) {
				if (rawFile != null) {
					rawFile.delete();
				}
				DLog.w(mTag, "downloadSubtitle", "Exception - " + e);
			} catch (IOException e) {
				DLog.w(mTag, "downloadSubtitle", "Exception - " + e);
				
				if (retryCount < 3) {
					retryCount++;
					DLog.i(mTag, "downloadSubtitle", "retryCount: " + retryCount);
					if (rawFile != null) {
						rawFile.delete();
					}
					downloadSubtitle(item);
				} else {
					retryCount = 0;
					if (rawFile != null) {
						rawFile.delete();
					}
					DLog.i(mTag, "downloadSubtitle", "retryCount: " + retryCount);
				}
			} catch (Exception e) {
				if (rawFile != null) {
					rawFile.delete();
				}
				DLog.w(mTag, "downloadSubtitle", "Exception - " + e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (rawFile != null) {
					synchronized (fileNameList) {
						fileNameList.remove(rawFile.getName());
					}
				}
				
			}
		}
	}

	/**
	 * The read loop checks the flag only after each read returns, so stopping can wait up to the
	 * read timeout.
	 */
	public void terminate() {
		mIsTerminated = true;
	}

	public boolean isTerminate() {
		return mIsTerminated;
	}

	/**
	 * Callers must hold the fileNameList lock so that the name check and their reservation happen
	 * together. The title, with forbidden characters replaced, gets the bundle extension, or else
	 * one found from the mimetype; subtitles use ".smi". Candidates are the plain name, then "(1)"
	 * through "(499)", so the answer is null when all 500 are on disk or reserved.
	 */
	private File getArbitaryPath(final DownloadItem item, boolean isSub) {
		// Matches any one of \ / : * ? " < > |, so a title "a:b" becomes "a_b".
		final String replaceRegEx = "[\\\\/:*?\"<>|]";
		String saveName = item.getTitle().replaceAll(replaceRegEx, "_");
		String tempName;

		String extension;
		if (isSub) {
			extension = ".smi";
		} else {
			IBundleHolder bundleHolder = (IBundleHolder) item.getContentItem();
			extension = bundleHolder.getBundle().getString("BUNDLE_STRING_ITEM_EXTENSION");
			if (extension == null) {
				extension = ResourceProtocolParser.getParser().getFileExtensionByMimetype(
						item.getContentItem().getMimetype());
			}
		}
		tempName = saveName + extension;
		File savePathFile = new File(item.getSevePath());
		if (savePathFile.exists() == false) {
			savePathFile.mkdir();
		}

		File file;
		for (int i = 1; i <= 500; i++) {
			file = new File(item.getSevePath(), tempName);

			if (file.exists() || fileNameList.contains(tempName)) {
				// For a taken "a_b.mp4" the next candidate is "a_b(1).mp4", checked on the next
				// pass.
				tempName = saveName + "(" + i + ")" + extension;
				continue;
			}

			DLog.i(mTag, "getArbitaryPath", "download : " + saveName);
			return file;
		}

		return null;
	}
	
	/** Retry counter shared by all download attempts */
	static int retryCount = 0;
}
