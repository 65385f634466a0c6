package stec.iws;

/**
 * This class represents a file that was uploaded by an HTTP client.
 */
public final class FileUpload {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  protected String remoteFilePath;
  protected String localFilePath;
  protected String contentType;
  /**
   * getBuffer returns this array itself, so a caller's changes are seen by every other caller.
   */
  protected byte[] buffer;

  public final String getRemoteFilePath() {
    return(remoteFilePath);
  }

  public final String getLocalFilePath() {
    return(localFilePath);
  }

  public final String getContentType() {
    return(contentType);
  }

  public final byte[] getBuffer() {
    return(buffer);
  }

}
