package main.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import main.model.ClientInfo;

public class ChainedSettersTest {

    @Test
    public void loginResultAndPayInfoChainTheirSetters() {
        ClientInfo client = new ClientInfo();
        LoginResult login = new LoginResult().setAuthorization("token").setClientInfo(client);
        assertEquals("token", login.getAuthorization());
        assertSame(client, login.getClientInfo());
        PayInfo pay = new PayInfo().setItemId("item.gem.10").setPrice("10000").setCurrency("VND").setPayload("server-1:hero-42");
        assertEquals("item.gem.10", pay.getItemId());
        assertEquals("10000", pay.getPrice());
        assertEquals("VND", pay.getCurrency());
        assertEquals("server-1:hero-42", pay.getPayload());
    }
}
