package com.alronia.billfreeMerchant.app;

import static com.alronia.billfreeMerchant.app.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.alronia.billfreeMerchant.app.data.BillContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void merchantLogsInAndTheirBillsAreStored() {
        Intent next = login();

        assertEquals(BillListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SessionManager session = SessionManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("11", session.getEmail());
        assertNotNull(session.getAuthToken());
        // the 20 newest synced bills and the 3 posted ones
        assertEquals(20, count(BillContract.BillTable.contentUri, "billType=?", "1"));
        assertEquals(3, count(BillContract.BillTable.contentUri, "billType=?", "0"));
        assertEquals(1, count(BillContract.UserTable.contentUri, "userSerialId=? AND userEmail=?", "11", MERCHANT));
    }
}
