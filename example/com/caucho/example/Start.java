package com.caucho.example;

import com.caucho.config.ConfigException;
import com.caucho.license.LicenseCheckImpl;
import com.caucho.license.LicenseHealthCheckImpl;
import com.caucho.license.LicenseStoreAdmin;
import com.caucho.license.LicenseWrapper;

import java.io.File;
import java.util.Arrays;

/**
 * The start: does the host's part. Checks the license in the directories of the first argument
 * (separated by the path separator) before any licensed part runs.
 */
public class Start
{
  public static void main(String []args)
    throws Exception
  {
    String dirs = args.length > 0 ? args[0] : "licenses";
    File []path = Arrays.stream(dirs.split(File.pathSeparator)).map(File::new).toArray(File[]::new);

    LicenseCheckImpl check = new LicenseCheckImpl(path);

    System.out.println(check.doLogging());

    for (LicenseWrapper license : check.getLicenses()) {
      System.out.println(license.getName() + ": "
                         + (license.isValid() ? "valid, " + license.getExpireMessage()
                            : "invalid, " + license.getErrorMessage()));
    }

    new LicenseStoreAdmin(check);
    System.out.println("health: " + new LicenseHealthCheckImpl().checkHealth());

    try {
      check.requireProfessional(1);
    } catch (ConfigException e) {
      System.out.println("refused: " + e.getMessage());
      System.exit(1);
    }

    run(Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
  }

  /**
   * The licensed parts, reached only behind the license check.
   */
  public static void run(String []args)
    throws Exception
  {
  }
}
