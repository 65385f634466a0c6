package stec.iws;

import java.io.IOException;

/**
 * This class is responsible for creating IOHandler objects with the
 * appropriate type. It creates either FileIOHandler objects or
 * ArchiveIOHandler objects depending upon whether the server is running
 * in a Jar file or not.
 */
public final class IOManager {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /**
   * Get an appropriate IOHandler for the given path.
   * @param path The path to open
   * @return An IOHandler
   */
  public static final IOHandler getHandler(String path) throws IOException {
    IOHandler handler;
    // This form chooses by how the server was started, not by the path given.
    if (iws.runningFromArchive) {
      handler = new ArchiveIOHandler(path);
    } else {
      handler = new FileIOHandler(path);
    }
    return(handler);
  }

  /**
   * Get an appropriate IOHandler for the given path and path element. An
   * ArchiveIOHandler is used if the path names a jar or zip file.
   * @param translated_path_string The base path, possibly a jar or zip file
   * @param next_path_element The path element relative to the base path
   * @return An IOHandler
   */
  public static final IOHandler getHandler(String translated_path_string, String next_path_element) throws IOException {
    IOHandler root;

    // The check ignores case, so "lib/App.JAR" gets an ArchiveIOHandler. Any other path, including
    // a directory, gets a FileIOHandler.
    String lc = translated_path_string.toLowerCase();
    if (!lc.endsWith(".jar") && !lc.endsWith(".zip")) {
      // must be a normal file
      root = new FileIOHandler(translated_path_string, next_path_element);
    } else {
      // must be an archive
      root = new ArchiveIOHandler(translated_path_string, next_path_element);
    }

    return(root);
  }

  /**
   * Get an appropriate IOHandler for the given file, relative to the given IOHandler
   * @param parent The IOHandler on which this handler is based
   * @param file The pathname of a file, relative to the path of the given IOHandler, may be a relative path, or directory
   * @return An IOHandler
   */
  public static final IOHandler getHandler(IOHandler parent, String file) throws IOException {
    IOHandler handler;

    // A child keeps its parent's kind, so a path inside an archive is resolved within that
    // archive.
    if (parent instanceof ArchiveIOHandler) {
      handler = new ArchiveIOHandler(parent, file);
    }
    else {
      handler = new FileIOHandler(parent, file);
    }
    
    return(handler);
  }

}
