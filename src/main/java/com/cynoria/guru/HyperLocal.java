/*
 * Holds a location table parsed from JSON and looks up, for a place given as ten names from
 * neighborhood up to country, the path, network and topics, or the advert, of the most specific
 * active entry. The caller lets the parser fill status and countries, then calls findPath or
 * findAdvert with the place's names, and then reads the result through the getters. Both lookups
 * write into shared fields instead of returning values. Every level class has the same six fields,
 * so each level is searched the same way, finer levels first and the country entry itself last.
 */
package com.cynoria.guru;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.List;

public class HyperLocal implements Serializable {
    private static final long serialVersionUID = -1983897064225235797L;
    @Key public String status;
    @Key public String populated;
    @Key public List<Country> countries;
    String path = "";
    String advert = "";
    /**
     * Starts as "NO", but findPath sets it to null before searching, so after any lookup a missing
     * network reads as null, not "NO".
     */
    String network = "NO";
    List <String> topics = null;
    boolean found = false;
    /** Set once the table has come from the server. */
    boolean loaded = false;

    /**
     * One country entry: its own path, network, topics and advert are the last fallback, and its
     * lists hold the finer entries that are searched before it. Any list may be absent, in which
     * case it is null and skipped.
     */
    public static class Country implements Serializable {
        private static final long serialVersionUID = 4901546740729584227L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
        @Key public List <Neighborhood> neighborhood;
        @Key public List <Locality> political;
        @Key public List <Locality> sublocality;
        @Key public List <Locality> locality;
        @Key public List <Prefix> prefix;
        @Key public List <Postal> postal;
        @Key public List <Admin3> admin3;
        @Key public List <Admin2> admin2;
        @Key public List <Admin1> admin1;
    }


    /**
     * Admin1 through Postal share one shape; active is kept as a string, and an entry counts only
     * when it equals "true" exactly.
     */
    public static class Admin1 implements Serializable{
        private static final long serialVersionUID = 4527063447804762813L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Admin2 implements Serializable{
        private static final long serialVersionUID = -2956626383062816505L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Admin3 implements Serializable{
        private static final long serialVersionUID = -9015321961749338123L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Prefix implements Serializable{
        private static final long serialVersionUID = -8366980552209418671L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Locality implements Serializable{
        private static final long serialVersionUID = -2915818425598901816L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Neighborhood implements Serializable{
        private static final long serialVersionUID = -2917818425698901816L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    public static class Postal implements Serializable{
        private static final long serialVersionUID = 4853077448356532843L;
        @Key public String name;
        @Key public String path;
        @Key public String active;
        @Key public String network;
        @Key public List <String> topics;
        @Key public String advert;
    }

    /**
     * Sets path, network and topics from the first active entry whose name matches the argument
     * for its level, inside a country whose name equals country. Levels are tried in a fixed order
     * and the first hit returns, so a finer level wins over a broader one. For example, with
     * locality "Springfield" (path "/us/springfield") and admin1 "IL" both active under "US",
     * passing both names yields "/us/springfield", because locality is checked before admin1.
     */
    public void findPath(String country, String admin1, String admin2, String admin3, String prefix, String postal, String locality, String sublocality, String political, String neighborhood){
        // Reset before searching, so a lookup that finds nothing leaves path empty and network and
        // topics null instead of keeping the previous call's result.
        path = "";
        network = null;
        topics = null;
        if(status.equals("OK")){
            if(countries != null){
                for(Country c: countries){
                    // Entry names and active flags must not be null, because equals is called on
                    // them, while a null argument simply never matches. If several countries share
                    // the name, a country with no active match falls through to the next one.
                    if(c.name.equals(country)){
                        if(c.neighborhood != null){
                            for (Neighborhood n: c.neighborhood) {
                                if(n.name.equals(neighborhood) && n.active.equals("true")){
                                    path = n.path;
                                    // Network and topics are copied only when present, so a
                                    // matched entry without them leaves the reset nulls in place
                                    // rather than inheriting them from a broader level.
                                    if(n.network != null){
                                        network = n.network;
                                    }
                                    if(n.topics != null){
                                        topics = n.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        // Political, sublocality and locality all use the Locality type and are
                        // checked in that order, right after neighborhood.
                        if(c.political != null){
                            for (Locality pol: c.political) {
                                if(pol.name.equals(political) && pol.active.equals("true")){
                                    path = pol.path;
                                    if(pol.network != null){
                                        network = pol.network;
                                    }
                                    if(pol.topics != null){
                                        topics = pol.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.sublocality != null){
                            for (Locality sub: c.sublocality) {
                                if(sub.name.equals(sublocality) && sub.active.equals("true")){
                                    path = sub.path;
                                    if(sub.network != null){
                                        network = sub.network;
                                    }
                                    if(sub.topics != null){
                                        topics = sub.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.locality != null){
                            for (Locality sub: c.locality) {
                                if(sub.name.equals(locality) && sub.active.equals("true")){
                                    path = sub.path;
                                    if(sub.network != null){
                                        network = sub.network;
                                    }
                                    if(sub.topics != null){
                                        topics = sub.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        // Prefix and postal come after the locality levels but before the three
                        // admin levels, so a matching active postal entry beats any admin entry.
                        if(c.prefix != null){
                            for (Prefix p: c.prefix) {
                                if(p.name.equals(prefix) && p.active.equals("true")){
                                    path = p.path;
                                    if(p.network != null){
                                        network = p.network;
                                    }
                                    if(p.topics != null){
                                        topics = p.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.postal != null){
                            for (Postal p: c.postal) {
                                if(p.name.equals(postal) && p.active.equals("true")){
                                    path = p.path;
                                    if(p.network != null){
                                        network = p.network;
                                    }
                                    if(p.topics != null){
                                        topics = p.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.admin3 != null){
                            for (Admin3 admin: c.admin3) {
                                if(admin.name.equals(admin3) && admin.active.equals("true")){
                                    path = admin.path;
                                    if(admin.network != null){
                                        network = admin.network;
                                    }
                                    if(admin.topics != null){
                                        topics = admin.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.admin2 != null){
                            for (Admin2 admin: c.admin2) {
                                if(admin.name.equals(admin2) && admin.active.equals("true")){
                                    path = admin.path;
                                    if(admin.network != null){
                                        network = admin.network;
                                    }
                                    if(admin.topics != null){
                                        topics = admin.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        if(c.admin1 != null){
                            for (Admin1 admin: c.admin1) {
                                if(admin.name.equals(admin1) && admin.active.equals("true")){
                                    path = admin.path;
                                    if(admin.network != null){
                                        network = admin.network;
                                    }
                                    if(admin.topics != null){
                                        topics = admin.topics;
                                    }
                                    return;
                                }
                            }
                        }
                        // Last resort is the country's own path, used only when the country entry
                        // itself is active; otherwise path stays empty and this country is passed
                        // over.
                        if(c.active.equals("true")){
                            path = c.path;
                            if(c.network != null){
                                network = c.network;
                            }
                            if(c.topics != null){
                                topics = c.topics;
                            }
                            return;
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Works like findPath but fills only advert, and an entry also needs a non-null advert to
     * match. So an active entry without an advert does not stop the search; it falls through to
     * broader levels. For example, an active neighborhood with no advert, under an active admin1
     * whose advert is "A", gives "A".
     */
    public void findAdvert(String country, String admin1, String admin2, String admin3, String prefix, String postal, String locality, String sublocality, String political, String neighborhood){
        // Reset, so a lookup that finds nothing leaves an empty string rather than the previous
        // advert.
        advert = "";
        if(status.equals("OK")){
            if(countries != null){
                for(Country c: countries){
                    if(c.name.equals(country)){
                        if(c.neighborhood != null){
                            for (Neighborhood n: c.neighborhood) {
                                if(n.name.equals(neighborhood) && n.active.equals("true") && n.advert != null){
                                    advert = n.advert;
                                    return;
                                }
                            }
                        }
                        if(c.political != null){
                            for (Locality pol: c.political) {
                                if(pol.name.equals(political) && pol.active.equals("true") && pol.advert != null){
                                    advert = pol.advert;
                                    return;
                                }
                            }
                        }
                        if(c.sublocality != null){
                            for (Locality sub: c.sublocality) {
                                if(sub.name.equals(sublocality) && sub.active.equals("true") && sub.advert != null){
                                    advert = sub.advert;
                                    return;
                                }
                            }
                        }
                        if(c.locality != null){
                            for (Locality sub: c.locality) {
                                if(sub.name.equals(locality) && sub.active.equals("true") && sub.advert != null){
                                    advert = sub.advert;
                                    return;
                                }
                            }
                        }
                        if(c.prefix != null){
                            for (Prefix p: c.prefix) {
                                if(p.name.equals(prefix) && p.active.equals("true") && p.advert != null){
                                    advert = p.advert;
                                    return;
                                }
                            }
                        }
                        if(c.postal != null){
                            for (Postal p: c.postal) {
                                if(p.name.equals(postal) && p.active.equals("true") && p.advert != null){
                                    advert = p.advert;
                                    return;
                                }
                            }
                        }
                        if(c.admin3 != null){
                            for (Admin3 admin: c.admin3) {
                                if(admin.name.equals(admin3) && admin.active.equals("true") && admin.advert != null){
                                    advert = admin.advert;
                                    return;
                                }
                            }
                        }
                        if(c.admin2 != null){
                            for (Admin2 admin: c.admin2) {
                                if(admin.name.equals(admin2) && admin.active.equals("true") && admin.advert != null){
                                    advert = admin.advert;
                                    return;
                                }
                            }
                        }
                        if(c.admin1 != null){
                            for (Admin1 admin: c.admin1) {
                                if(admin.name.equals(admin1) && admin.active.equals("true") && admin.advert != null){
                                    advert = admin.advert;
                                    return;
                                }
                            }
                        }
                        // The country's own advert is used only when the country is active and has
                        // one; otherwise advert stays empty.
                        if(c.active.equals("true") && c.advert != null){
                            advert = c.advert;
                            return;
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Returns the path from the last findPath call, or an empty string when nothing matched.
     */
    public String getPath(){
        return this.path;
    }
    /**
     * Returns the advert from the last findAdvert call, or an empty string when nothing matched.
     */
    public String getAdvert(){
        return this.advert;
    }
    /**
     * Null after a findPath that matched nothing, or that matched an entry without a network; "NO"
     * only before findPath first runs.
     */
    String getNetwork(){ return this.network;}
    /**
     * Returns the matched entry's own list object as assigned in findPath, so changes to it show
     * in the parsed table.
     */
    List <String> getTopics(){ return this.topics;}
}
