/*
 * Checks how UpdaterContext handles its options. Incomplete options are refused with the usage
 * text, a conf file fills what the command line omits, and after refresh the configuration and
 * services are available. init must come before refresh. A uid that is too long passes init and
 * fails only at refresh. The expected agent ids match the TestAgent subclasses that discovery
 * finds.
 */
package com.lanvovel.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.nf2sl.service.util.UpdaterUidUtils;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.config.IConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Options from the command line and a conf file, and the Spring context built from them.
 */
class UpdaterContextTest {

    @TempDir
    Path dir;

    @Test
    void missingOptionsAreRefusedWithTheUsage() {
        // With no arguments at all, init throws UpdaterException and the message starts with the
        // usage text.
        UpdaterException e = assertThrows(UpdaterException.class, () -> new UpdaterContext().init());
        assertTrue(e.getMessage().startsWith("Usage: "));
        // a keystore file is a credential too; uri is always required
        new UpdaterContext().init("--uri=https://127.0.0.1:1/nfirapi", "--uid=a", "--keystoreFile=k.p12");
        // A uid and a password are not enough without a uri.
        assertThrows(UpdaterException.class, () -> new UpdaterContext().init("--uid=a", "--password=x"));
    }

    @Test
    void confFileFillsWhatTheCommandLineLeavesAndEveryBeanIsWired() throws IOException {
        Path conf = dir.resolve("updater.conf");
        // The file sets uid=from-file, but the asserts show that --uid=edfn1 on the command line
        // wins; user and password from the file make login required.
        Files.writeString(conf, "uri=https://127.0.0.1:1/nfirapi\nuid=from-file\nuser=admin\npassword=pw\n");
        UpdaterContext context = new UpdaterContext();
        context.init("--confFile=" + conf, "--uid=edfn1");
        context.refresh();

        IConfiguration config = context.getConfiguration();
        assertEquals("edfn1", config.getUid());
        assertEquals(URI.create("https://127.0.0.1:1/nfirapi"), config.getControllerUri());
        assertEquals("admin", config.getUserName());
        assertTrue(config.isLoginRequired());
        // The subscribe URL swaps https for wss on the controller URI and appends
        // updater/<uid>/subscribe, here with uid edfn1.
        assertEquals("wss://127.0.0.1:1/nfirapi/updater/edfn1/subscribe", config.getUpdaterSubscribeUrl());
        assertEquals("updater/edfn1/agents/7/datasets/9", config.getAgentConfigDataRecordsPath(7, 9));
        // 60_000_000_000 nanoseconds is 60 seconds, the value when neither the file nor the
        // command line sets a heartbeat.
        assertEquals(60_000_000_000L, config.getHeartbeatIntervalNanos());

        assertNotNull(context.getConnectionService());
        assertNotNull(context.getLogService());
        assertNotNull(context.getAgentScheduler());
        assertNotNull(context.getUpdaterService());
        assertNotNull(context.getTargetsContext());
        assertNotNull(context.getTargetUpdateService());
        assertNotNull(context.getUpdaterRegistrar());
        Set<Integer> ids = context.getAgentManager().getAllAgents().stream().map(IAgent::getId)
                .collect(Collectors.toSet());
        // These are the ids of the four TestAgent subclasses: parent 100, its children 101 and
        // 102, and the single agent 200.
        assertEquals(Set.of(100, 101, 102, 200), ids);
        // the registration sends every agent with its password parameters blanked
        assertEquals(null, context.getUpdaterRegistrar().updaterConfig(false).getAgents().get(0)
                .getCustomParams().get(0).getValue());
        // With the flag true, the registrar reports UpdaterUidUtils.sharedUid of the configured
        // uid rather than the uid itself.
        assertEquals(UpdaterUidUtils.sharedUid("edfn1"),
                context.getUpdaterRegistrar().updaterConfig(true).getUpdaterUID());
    }

    @Test
    void uidFallsBackToTheHostNameAndMustNotBeTooLong() throws IOException {
        UpdaterContext context = new UpdaterContext();
        context.init("--uri=https://127.0.0.1:1/nfirapi", "--password=x");
        context.refresh();
        // Without --uid, the uid becomes the local host name.
        assertEquals(InetAddress.getLocalHost().getHostName(), context.getConfiguration().getUid());

        UpdaterContext tooLong = new UpdaterContext();
        tooLong.init("--uri=https://127.0.0.1:1/nfirapi", "--password=x",
                "--uid=" + "u".repeat(UpdaterUidUtils.maxPrimaryUidLength() + 1));
        // A uid one character over maxPrimaryUidLength is accepted by init; Spring wraps the
        // IllegalArgumentException in BeanCreationException during refresh, so the test checks the
        // most specific cause.
        BeanCreationException e = assertThrows(BeanCreationException.class, tooLong::refresh);
        assertInstanceOf(IllegalArgumentException.class, e.getMostSpecificCause());
    }
}
