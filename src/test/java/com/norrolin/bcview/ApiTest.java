/*
 * Checks how Api turns failed or unexpected server answers into States and nulls, and that
 * file-list names which climb out of the data dir never reach the to-download file.
 */
package com.norrolin.bcview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

public class ApiTest extends AppTestBase {

    /**
     * Port 0 takes a free port; the content length is body.length(), which equals the byte count
     * only for ASCII bodies.
     */
    void answer(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        Config.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void serverErrorsBecomeStates() throws Exception {
        // No answer has been set up yet, so both calls fail to connect.
        assertEquals(State.ConnectionError, Api.newInstall(null, "KEY"));
        assertNull(Api.getFileList("test-id"));

        answer(500, "oops");
        assertEquals(State.ServerError, Api.checkInstall(null, "test-id"));
        assertNull(Api.getFileList("test-id"));
        // Stopped so the next answer() can start its own server; stopApp stops only the last one.
        server.stop(0);

        answer(200, "<html>not the settings</html>");
        assertEquals(State.CommunicationError, Api.newInstall(null, "KEY"));
        assertEquals(State.Unknown, Settings.getState());
    }

    @Test
    public void fileListSkipsNamesOutsideTheDataDir() throws Exception {
        answer(200, "../outside.pdf\th1\nAnswerKeys/../../outside.pdf\th2\nAnswerKeys/inside.pdf\th3\n");
        new GetFileListTask(null).doInBackground("test-id");
        assertEquals("{AnswerKeys/inside.pdf=h3}", Api.readHashFile(Config.getToDownloadFile()).toString());
    }
}
