package com.renlavik.radiopetrecere2016;

import java.util.Arrays;
import java.util.List;

/** The stations in the build: each job's test runs through every one of them. */
final class Stations {
    private Stations() {
    }

    static List<Object[]> all() {
        return Arrays.asList(new Object[][]{
                {Radio118753.class},
        });
    }
}
