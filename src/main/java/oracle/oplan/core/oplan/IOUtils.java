package oracle.oplan.core.oplan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.oplan.sdk.OPlanException;
import oracle.oplan.sdk.oplan.OPlanUserException;
import oracle.oplan.sdk.oplan.PlatformUtils;
import oracle.osysmodel.driver.sdk.productdriver.OUIDriver;

public class IOUtils
{
  private Logger logger = Logger.getLogger(IOUtils.class.getName());

  /**
   * Runs chown with the owner and group read from src. It waits for chown to exit and turns a
   * nonzero status into OPlanUserException.
   */
  public static void copyOwnerGroup(File src, File dst)
  {
    Logger logger = Logger.getLogger(IOUtils.class.getName());

    try {
      String ownerSrcFile = OUIDriver.checkFileOwner(src);
      String groupSrcFile = OUIDriver.checkFileGroup(src);
      logger.config("Copying owner/group: " + ownerSrcFile + "/" +
                     groupSrcFile + "of " + src.getAbsolutePath() +
                     " to " + dst.getAbsolutePath());
      ProcessBuilder chown = new ProcessBuilder();
      chown.command("chown", ownerSrcFile + ":" + groupSrcFile, dst.getAbsolutePath());
      Process ch = chown.start();
      int chown_failed = ch.waitFor();
      if (chown_failed != 0){
        throw new OPlanUserException("UNABLE_TO_CHANGE_FILE_OWNER", dst.getAbsolutePath());
      }
    } catch (InterruptedException e) {
      throw new OPlanException(e.getMessage(), e);
    } catch (IOException e) {
      throw new OPlanException(e.getMessage(), e);
    }
  }

  /**
   * Does nothing on Windows. Elsewhere a nonzero chmod status throws OPlanUserException.
   */
  public static void chmodTo777(File file)
  {
    Logger logger = Logger.getLogger(IOUtils.class.getName());

    try {
      if (!PlatformUtils.isWindows()) {
        logger.config("Change the permission of the file " + file.getAbsolutePath() +
                       "to 777");
        ProcessBuilder chmod = new ProcessBuilder();
        chmod.command("chmod", "777", file.getAbsolutePath());
        Process ch = chmod.start();
        int chmod_failed = ch.waitFor();
        if (chmod_failed != 0) {
          throw new OPlanUserException("UNABLE_TO_CHANGE_FILE_PERMISSION",
                                       file.getAbsolutePath());
        }
      }
    } catch (InterruptedException e) {
      throw new OPlanException(e.getMessage(), e);
    } catch (IOException e) {
      throw new OPlanException(e.getMessage(), e);
    }
  }

  /**
   * Copy input to output and close both down; System.out is left open.
   */
  public static void writeStream(InputStream is, OutputStream os) throws IOException
  {
    try {
      byte[] buff = new byte[1024];
      for (int bytesread = is.read(buff); bytesread != -1; bytesread = is.read(buff)) {
        os.write(buff, 0, bytesread);
      }
    } finally {
      is.close();
      // System.out stays open so callers can keep printing after copying to it.
      if (!os.equals(System.out)) {
        os.close();
      }
    }
  }

  /**
   * Load an InputStream, into a StringBuffer and close it out.
   */
  public static StringBuffer getContent(InputStream is) throws IOException
  {
    InputStreamReader isr = new InputStreamReader(is);
    StringWriter sw = new StringWriter();
    char[] buff = new char[1024];
    int len = 0;
    try {
      while ((len = isr.read(buff, 0, buff.length)) != -1) {
        sw.write(buff, 0, len);
      }
    } finally {
      sw.close();
      isr.close();
    }
    return sw.getBuffer();
  }

  /**
   * Copy a stream and close it out.
   */
  public static void copyStream(InputStream is, OutputStream os) throws IOException
  {
    writeStream(is, os);
  }

  /**
   * Copy the contents of a file to a new location.  Will throw an
   * IOException if the input file does not exist etc.
   */
  public static void copyFile(File in, File out) throws IOException
  {
    // Both streams are closed by writeStream, the input also when the target cannot be opened.
    // The target is created or truncated.
    try (FileInputStream is = new FileInputStream(in)) {
      copyStream(is, new FileOutputStream(out));
    }
  }

  /**
   * Copy a file.  Will not throw an exception, but will log any failures.
   */
  public static void tryCopyFile(File in, File out)
  {
    Logger logger = Logger.getLogger(IOUtils.class.getName());
    try {
      copyFile(in, out);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Failed to copy file", e);
    }
  }
}
