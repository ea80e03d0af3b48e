// A stand-in for the forum's XML-RPC server, for tests and the start command; not the real server.
package stub.forum;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Serves one in-memory forum (ForumHandler, seeded from /forum-seed.txt on the classpath) over
 * XML-RPC on 127.0.0.1. Methods are named "forum.NAME" after the public methods of ForumHandler.
 */
public class ForumServer {
    public WebServer webServer;
    public ForumHandler forum;

    public static ForumServer start(int port) {
        ForumServer server = new ForumServer();
        try (InputStream in = ForumServer.class.getResourceAsStream("/forum-seed.txt")) {
            if (in == null) {
                throw new IllegalStateException("forum-seed.txt is not on the classpath");
            }
            server.forum = new ForumHandler(in);
            server.webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));

            final ForumHandler forum = server.forum;
            PropertyHandlerMapping mapping = new PropertyHandlerMapping();
            // every request is served by the one forum instance, so its state persists
            mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
                @Override
                public RequestProcessorFactory getRequestProcessorFactory(Class c) {
                    return new RequestProcessorFactory() {
                        @Override
                        public Object getRequestProcessor(XmlRpcRequest request) {
                            return forum;
                        }
                    };
                }
            });
            mapping.addHandler("forum", ForumHandler.class);
            server.webServer.getXmlRpcServer().setHandlerMapping(mapping);
            XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) server.webServer.getXmlRpcServer().getConfig();
            config.setEnabledForExtensions(false);
            config.setContentLengthOptional(false);
            server.webServer.start();
        } catch (IOException | XmlRpcException ex) {
            throw new IllegalStateException("could not start the forum server: " + ex.getMessage(), ex);
        }
        return server;
    }

    public int getPort() {
        return webServer.getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/xmlrpc";
    }

    public void stop() {
        webServer.shutdown();
    }

    public static void main(String[] args) throws InterruptedException {
        ForumServer server = start(Integer.getInteger("forum.port", 8085));
        System.out.println("Forum server stand-in at " + server.getUrl());
        Thread.currentThread().join();
    }
}
