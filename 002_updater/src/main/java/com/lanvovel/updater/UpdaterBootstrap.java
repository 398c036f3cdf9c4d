/*
 * Starts and stops the updater either through the static main, start and stop entry points or as a
 * Commons Daemon. Both paths drive one shared UpdaterContext through init, refresh, start and the
 * fixed-rate keep-alive. The started flag records whether a stop has been requested, so a start
 * that fails because stop interrupted it is logged instead of rethrown. As a daemon, start hands
 * the blocking startup to a separate thread so the daemon call can return.
 */
package com.lanvovel.updater;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.UpdaterException;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.LogManager;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdaterBootstrap implements Daemon {

  private static final Log log = LogFactory.getLog(UpdaterBootstrap.class);

  private final static IUpdaterContext updaterContext = new UpdaterContext();
  private static final AtomicBoolean started = new AtomicBoolean();

  static {
    // Configures java.util.logging from the bundled logging.properties only when no config file is
    // given by system property; a missing resource or a read error is logged, not thrown.
    String logConfig = System.getProperty("java.util.logging.config.file");
    if (StringUtils.isEmpty(logConfig)) {
      InputStream inputStream = UpdaterBootstrap.class.getResourceAsStream("/logging.properties");
      if (inputStream != null) {
        try {
          LogManager.getLogManager().readConfiguration(inputStream);
        } catch (Exception e) {
          log.error("init java logging failed", e);
        } finally {
          IOUtils.closeQuietly(inputStream);
        }
      } else {
        log.error("logging.properties not found");
      }
    } else {
      log.info("Configure java logging using " + logConfig);
    }
  }

  public static void main(String[] args) {
    // Set before any step so that only a later stop can clear it.
    started.set(true);
    updaterContext.init(args);
    updaterContext.refresh();
    try {
      updaterContext.start();
      updaterContext.getUpdaterService().sendKeepAliveAtFixedRate();
    } catch (UpdaterException e) {
      // UpdaterContext.start wraps failures with the original as cause; an InterruptedException
      // cause while started is cleared means stop interrupted the wait for the controller, which
      // is an expected shutdown and is only logged as a warning.
      if (started.get() || !(e.getCause() instanceof InterruptedException)) {
        log.error("EDFN start failed: " + e);
        throw e;
      } else {
        log.warn("EDFN start interrupted", e);
      }
    }
  }

  public static void start(String[] args) {
    main(args);
  }

  public static void stop(String[] args) {
    started.set(false);
    updaterContext.stop();
  }

  @Override
  public void init(DaemonContext context) throws DaemonInitException {
    try {
      started.set(true);
      updaterContext.init(context.getArguments());
    } catch (NfiException e) {
      throw new DaemonInitException("Daemon initialization failed: " + e.getMessage(), e);
    }
  }

  @Override
  public void start() throws Exception {
    updaterContext.refresh();
    // Startup waits for the controller and retries synchronization, so it runs on its own thread
    // and the daemon's start returns at once; an exception there ends only that thread.
    Thread t = new Thread(new UpdaterRunner(), "KeepAliveThread");
    t.start();
  }

  @Override
  public void stop() {
    started.set(false);
    updaterContext.stop();
  }

  @Override
  public void destroy() {
  }

  private static class UpdaterRunner implements Runnable {
    @Override
    public void run() {
      updaterContext.start();
      updaterContext.getUpdaterService().sendKeepAliveAtFixedRate();
    }
  }
}
