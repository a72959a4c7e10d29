/*
 * Models a JSON response shaped as an object whose results object holds a constituencies array.
 * Each entry gives a constituency name, its member's name, party, website and biography link, and
 * a uri. The parser fills the @Key fields by matching JSON keys to field names.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class Constituencies implements Serializable {

    private static final long serialVersionUID = -4352150901415926721L;

    public static class Results implements Serializable {

        private static final long serialVersionUID = 7766561159403545604L;

        public static class Constituency implements Serializable {

            private static final long serialVersionUID = -5927142357706171295L;

            @Key
            public String constituency_name;
            @Key
            public String member_biography_url;
            @Key
            public String member_name;
            @Key
            public String member_party;
            @Key
            public String member_website;
            @Key
            public String uri;

        }

        @Key
        public List<Constituency> constituencies;

    }

    @Key
    public Results results;

}
