/*
 * Holds the updater's runtime. init turns command-line options and an optional properties file
 * into a property source, refresh builds a Spring application context with that source first, and
 * start waits for the controller, synchronizes the updater and subscribes. Calls must come in the
 * order init, refresh, start, while stop may come from another thread during start's waits. The
 * waiting thread is recorded in waitControllerThread, and the waits use this object's monitor,
 * which wait releases so the synchronized stop can enter, interrupt that thread and close the
 * context.
 */
package com.lanvovel.updater;

import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.updater.agent.IAgentManager;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.ITargetUpdateService;
import com.lanvovel.updater.client.IUpdaterRegistrar;
import com.lanvovel.updater.client.IUpdaterService;
import com.lanvovel.updater.client.TargetsContext;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.config.UpdaterApplicationContext;
import com.lanvovel.updater.scheduling.IAgentScheduler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.SimpleCommandLinePropertySource;

public class UpdaterContext implements IUpdaterContext {

  private static final Log log = LogFactory.getLog(UpdaterContext.class);

  /**
   * Pause between controller checks and between synchronization retries: 30 seconds.
   */
  private static final long WAIT_CTRL_MILLIS = 30000;

  private static final String CONF_FILE_OPTION       = "confFile";

  private static final String APP_CONTEXT_LOCATION = "classpath:application.xml";
  private static final String CMD_ARGS_SRC = "cmdArgs";

  private ConfigurableApplicationContext context;
  /**
   * Options built by init; refresh adds them first to the environment, so they win over any other
   * property source with the same key.
   */
  private PropertySource<Map<String, Object>> properties;

  /**
   * Non-null only while start runs; stop clears it and interrupts that thread, which ends the
   * controller wait loop.
   */
  private volatile Thread waitControllerThread;

  @Override
  public synchronized void init(String... args) {
    try {
      properties = readOptions(args);
    } catch (IOException e) {
      throw new UpdaterException("Updater initialization failed", e);
    }
  }

  /**
   * Needs init to have run first; the map is the one backing the property source, so entries added
   * after refresh are seen by later lookups through the environment, and existing keys are
   * replaced.
   */
  synchronized void putProperties(Map<String, Object> properties) {
    this.properties.getSource().putAll(properties);
  }

  @Override
  public synchronized void refresh() {
    context = new UpdaterApplicationContext(APP_CONTEXT_LOCATION);
    context.getEnvironment().getPropertySources().addFirst(properties);
    // The hook closes the context on JVM exit even when stop is never called.
    context.registerShutdownHook();
    context.refresh();
  }

  @Override
  public synchronized void start() {
    try {
      IConfiguration config = getConfiguration();
      log.info("Version #" + config.getBuildNumber() + " from " + config.getBuildDate());
      log.info("Controller minimum version required: " + config.getMinControllerVersion());
      log.info("REST API version: " + config.getRestApiVersion());
      log.info("UID: " + config.getUid());
      log.info("Controller URI: " + config.getControllerUri());

      // Recording the thread lets stop interrupt the waits below; the finally block clears it so a
      // later stop does not interrupt this thread after start has returned.
      waitControllerThread = Thread.currentThread();

      waitController();
      IUpdaterService updaterService = getUpdaterService();
      syncUpdater(updaterService);
      updaterService.subscribe();

    } catch (Throwable e) {
      // Every failure, including an InterruptedException from a wait ended by stop, leaves as an
      // UpdaterException with the original as cause, which UpdaterBootstrap inspects.
      throw new UpdaterException("EDFN start failed: " + e.getMessage(), e);
    } finally {
      waitControllerThread = null;
    }
  }

  private void syncUpdater(IUpdaterService updaterService) throws InterruptedException {
    // Retries synchronizeUpdater until one call succeeds, logging the attempt number; between
    // failures it waits 30 s, and an interrupt from stop during that wait leaves through the
    // InterruptedException.
    for (int i = 0; i < Integer.MAX_VALUE; i++) {
      try {
        updaterService.synchronizeUpdater();
        break;
      } catch (Exception e) {
        log.error(i + ": synchronization failed", e);
        if (waitControllerThread != null) {
          this.wait(WAIT_CTRL_MILLIS);
        }
      }
    }
  }

  private void waitController() throws InterruptedException {
    // Loops until the controller answers: with login required, a successful login ends the wait,
    // otherwise keepAlive must return true. A thrown error, or keepAlive returning false, is
    // logged and followed by a 30 s wait before the next try.
    while (waitControllerThread != null) {
      try {
        IConfiguration conf = getConfiguration();
        if (conf.isLoginRequired()) {
          getConnectionService().login();
          break;
        } else if (getConnectionService().keepAlive()) {
          break;
        }
      } catch (Exception e) {
        log.error("NFO Controller is unavailable: " + e.getMessage());
      }

      log.error("Waiting NFO Controller on " + getConfiguration().getControllerUri() + " ...");
      // Called from the synchronized start, so the monitor is held; wait releases it, letting stop
      // run meanwhile.
      this.wait(WAIT_CTRL_MILLIS);
    }
  }

  @Override
  public synchronized void stop() {
    // Interrupting the recorded thread ends a pending wait in start; clearing the field also ends
    // the waitController loop.
    if (waitControllerThread != null) {
      waitControllerThread.interrupt();
      waitControllerThread = null;
    }
    getUpdaterService().interruptKeepAlive();
    // Needs a prior refresh, since context is null until then.
    context.close();
  }

  /**
   * Each getter looks the bean up by type in the current context, so none can be used before
   * refresh.
   */
  public IConnectionService getConnectionService() {
    return context.getBean(IConnectionService.class);
  }

  public ILogService getLogService() {
    return context.getBean(ILogService.class);
  }

  public IConfiguration getConfiguration() {
    return context.getBean(IConfiguration.class);
  }

  public IAgentScheduler getAgentScheduler() {
    return context.getBean(IAgentScheduler.class);
  }

  public IAgentManager getAgentManager() {
    return context.getBean(IAgentManager.class);
  }

  public IUpdaterService getUpdaterService() {
    return context.getBean(IUpdaterService.class);
  }

  public TargetsContext getTargetsContext() {
    return context.getBean(TargetsContext.class);
  }

  public ITargetUpdateService getTargetUpdateService() {
    return context.getBean(ITargetUpdateService.class);
  }

  public IUpdaterRegistrar getUpdaterRegistrar() {
    return context.getBean(IUpdaterRegistrar.class);
  }

  private PropertySource<Map<String, Object>> readOptions(String... args) throws IOException {
    Map<String, Object> options = new HashMap<>();

    SimpleCommandLinePropertySource properties = new SimpleCommandLinePropertySource(args);
    for (String opt : properties.getPropertyNames()) {
      options.put(opt, properties.getProperty(opt));
    }

    // A confFile option names a properties file whose entries only fill keys the command line left
    // unset: with --uri=a and uri=b in the file, uri stays a.
    String optionsFile = (String) options.get(CONF_FILE_OPTION);
    if (optionsFile != null) {
      Properties props = new Properties();
      // A missing or unreadable file makes init fail with an UpdaterException.
      try (Reader reader = new FileReader(optionsFile)) {
        props.load(reader);
      }
      for (Object key : props.keySet()) {
        String optKey = key.toString();
        if (!options.containsKey(optKey)) {
          options.put(optKey, props.getProperty(optKey));
        }
      }
    }

    // The uid default is filled before validation, so a host name can satisfy the uid requirement.
    fillUpdaterUID(options);
    validateRequiredParameters(options);

    return new MapPropertySource(CMD_ARGS_SRC, options);
  }

  private void fillUpdaterUID(Map<String, Object> options) {
    String uid = (String) options.get("uid");
    if (StringUtils.isEmpty(uid)) {
      try {
        // Falls back to the local host name; if that lookup fails, uid stays missing and
        // validation then rejects the options.
        uid = InetAddress.getLocalHost().getHostName();
        options.put("uid", uid);
      } catch (Exception e) {
        log.error("Please provide \"uid\", use --uid=? option or add it into properties file", e);
      }
    }
  }

  private void validateRequiredParameters(Map<String, Object> options) {
    // Only the presence of keys is checked: uri, uid, and either password or keystoreFile; an
    // option given with an empty value still passes.
    if (!options.containsKey("uri") || !options.containsKey("uid")
      || (!options.containsKey("password") && !options.containsKey("keystoreFile"))) {
      String descr = getOptionsDescription();
      log.error(descr);
      // The usage text goes to the log, to standard error and into the exception.
      System.err.println(descr);
      throw new UpdaterException(descr);
    }
  }

  private String getOptionsDescription() {
    return "Usage: java -cp \"lib" + File.separatorChar + "*" + File.pathSeparatorChar
      + "agents" + File.separatorChar + "*\" "
      + UpdaterBootstrap.class.getName()
      + " [ --uri=? --uid=? [--user=? --password=?] \n\t| [--keystoreFile=? --keystorePass=? --keyPass=? [--keystoreType=?] [--keyAlgorithm=?]] ] \n\t| [--confFile=?]";
  }
}
