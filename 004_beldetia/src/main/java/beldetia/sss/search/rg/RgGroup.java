/*
 * Holds the members of one R-group and its RGroupLogic. The occurrence, rest-H and dependency
 * getters read fields of rGroupLogic. That field stays null until setRgGroupLogic is called, and
 * those getters throw before then.
 */
package beldetia.sss.search.rg;

import com.beldetia.search.util.rgmol.RGroupLogic;

import java.util.ArrayList;

class RgGroup {

    private ArrayList<RgMember> members = new ArrayList<RgMember>();
    private RGroupLogic rGroupLogic = null;

    /* package private */ void addMember(RgMember member) {
        members.add(member);
    }

    /* package private */ RgMember getMember(int i) {
        return members.get(i);
    }

    /* package private */ int getMemberCount() {
        return members.size();
    }

    /* package private */ String getOccurrence() {
        return rGroupLogic.occurrence;
    }

    /* package private */ boolean isRestH() {
        return rGroupLogic.restH;
    }

    /* package private */ int getDependency() {
        return rGroupLogic.dependency;
    }

    /* package private */ void setRgGroupLogic(RGroupLogic rgGroupLogic) {
        this.rGroupLogic = rgGroupLogic;
    }

}
