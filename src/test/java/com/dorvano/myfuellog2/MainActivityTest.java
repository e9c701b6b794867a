package com.dorvano.myfuellog2;

import static org.junit.Assert.*;

import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void introCreatesTheFirstCarAndOpensTheMainScreen() {
        MainActivity main = Host.throughIntroWithCar();
        assertNotNull(main);
        assertFalse(main.isFinishing());
        ArrayList<DbMezzo> mezzi = new SqlMezzo().getAllMezzi(false, true);
        assertEquals(1, mezzi.size());
        assertEquals("Auto", mezzi.get(0).getTipo());
    }
}
