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
}
