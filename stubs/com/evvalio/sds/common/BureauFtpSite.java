// Stand-in for the bureau's FTP exchange site (not available): an embedded Apache FtpServer on localhost, port ftpserver.port,
// with one user (ftpserver.login / ftpserver.password) who may write in his home folder ftpserver.root. Started by the server.
package com.evvalio.sds.common;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.evvalio.standardinfrastructure.systemlogging.Message;

public class BureauFtpSite {

    public static final int DEFAULT_PORT = 2121;
    public static final String DEFAULT_LOGIN = "bureau";
    public static final String DEFAULT_PASSWORD = "bureau";
    public static final String DEFAULT_ROOT = "target/ftpsite";

    private static FtpServer server;

    /** Starts the site; does nothing when it is running already. */
    public static synchronized void start() throws FtpException {
        if (server != null)
            return;
        int port = Integer.getInteger("ftpserver.port", DEFAULT_PORT);
        File root = new File(System.getProperty("ftpserver.root", DEFAULT_ROOT)).getAbsoluteFile();
        root.mkdirs();
        new File(root, System.getProperty("ftp.external.rejects", ".")).mkdirs();

        BaseUser user = new BaseUser();
        user.setName(System.getProperty("ftpserver.login", DEFAULT_LOGIN));
        user.setPassword(System.getProperty("ftpserver.password", DEFAULT_PASSWORD));
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        FtpServer started = factory.createServer();
        started.start();
        server = started;
        Message.event("Bureau FTP site on localhost:" + port + ", folder " + root);
    }

    /** Stops the site. */
    public static synchronized void stop() {
        if (server != null)
            server.stop();
        server = null;
    }
}
