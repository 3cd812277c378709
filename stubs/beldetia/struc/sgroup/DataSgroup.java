// Stand-in for the outside toolkit (not this project's code): a data S-group (field name and value on atoms).
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class DataSgroup extends Sgroup {
    private String fieldName = "";
    private String data = "";

    public DataSgroup(Molecule parent) {
        super(parent, SgroupType.DATA);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getData() {
        return data;
    }

    public void setData(String s) {
        data = s;
    }

    private String queryOp;

    /** Query operator of the data (e.g. "=", "<", "like"); null when none. */
    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String op) {
        this.queryOp = op;
    }

    private String queryCode;
    private int fieldType;
    private String units;
    private String context;

    /** Query code of a query data group; null when none. */
    public String getQueryCode() {
        return queryCode;
    }

    /** Field type code (0 text, 1 number, ...). */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int t) {
        fieldType = t;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String u) {
        units = u;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String c) {
        context = c;
    }

}
