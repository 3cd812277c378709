// Stand-in for the outside toolkit (not this project's code): our own small reader and writer of
// the MRV (Marvin XML document) format: atoms, bonds and coordinates; and the Markush features:
// R-groups (rgroupRef atoms, <Rgroup rgroupID rlogicRange> definitions whose members mark attachment
// atoms with attachmentPoint="1|2|3"; bridge="1 2": the R-group is a bridge joining R1 and R2),
// atom lists and not-lists (mrvQueryProps="L,C,N:" / "L!C!N:"),
// bond lists (queryType="SD|SA|DA|Any"), link nodes (mrvLinkNodeRep="1:3" mrvLinkNodeOut="a2,a4"),
// pseudo atoms (mrvPseudo), aliases, and S-groups as <molecule role="SruSgroup|MulticenterSgroup|
// SuperatomSgroup|DataSgroup" atomRefs=...> in the structure (title = the repeating unit's range,
// connect = ht|hh|eu, center = the position-variation centre, fieldName/fieldData of data groups);
// on reading also role="CopolymerSgroup" (subtype="ALT|RAN|BLK"), "ComponentSgroup" (title "c1": its order),
// "MixtureSgroup", "FormulationSgroup"; S-group elements nested in one are its child groups.
// String (and base64 byte[]) properties of atoms and molecules as <propertyList><property dictRef><scalar>.
package beldetia.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeUtil;
import beldetia.struc.RgroupBridgeId;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class MrvFormat {
    private MrvFormat() {
    }

    static String write(Molecule m) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n<MDocument>\n<MChemicalStruct>\n");
        writeMolecule(sb, m, "m1");
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                sb.append("<Rgroup rgroupID=\"").append(rg.getRgroupId(i)).append("\" rlogicRange=\"")
                        .append(esc(rg.getRlogicRange(i))).append("\"");
                RgroupBridgeId b = rg.findRgroupBridgeId(i);
                if (b != null) {
                    sb.append(" bridge=\"").append(b.getRgroupId1()).append(' ').append(b.getRgroupId2()).append("\"");
                }
                sb.append(">\n");
                for (int k = 0; k < rg.getRgroupMemberCount(i); k++) {
                    writeMolecule(sb, rg.getRgroupMember(i, k), "m" + (i + 2) + "_" + (k + 1));
                }
                sb.append("</Rgroup>\n");
            }
        }
        sb.append("</MChemicalStruct>\n</MDocument>\n</cml>\n");
        return sb.toString();
    }

    static void writeMolecule(StringBuilder sb, Molecule m, String id) {
        sb.append("<molecule molID=\"").append(id).append("\"");
        if (!m.getName().isEmpty()) {
            sb.append(" title=\"").append(esc(m.getName())).append("\"");
        }
        sb.append(">\n<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == MolAtom.ATTACHMENT) {
                continue;
            }
            sb.append("<atom id=\"a").append(i + 1).append("\" elementType=\"").append(esc(elementType(a))).append("\"");
            if (m.getDim() > 0) {
                sb.append(" x2=\"").append(a.getX()).append("\" y2=\"").append(a.getY()).append("\"");
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append("\"");
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append("\"");
            }
            if (a.getAtomMap() != 0) {
                sb.append(" mrvMap=\"").append(a.getAtomMap()).append("\"");
            }
            if (a.getAtno() == MolAtom.RGROUP) {
                sb.append(" rgroupRef=\"").append(a.getRgroup()).append("\"");
            }
            if (a.getAliasstr() != null) {
                sb.append(a.getAtno() == MolAtom.PSEUDO ? " mrvPseudo=\"" : " mrvAlias=\"").append(esc(a.getAliasstr())).append("\"");
            }
            if (a.getList() != null) {
                StringBuilder l = new StringBuilder(a.getAtno() == MolAtom.NOTLIST ? "L" : "L");
                for (int z : a.getList()) {
                    l.append(a.getAtno() == MolAtom.NOTLIST ? "!" : ",").append(new MolAtom(z).getSymbol());
                }
                sb.append(" mrvQueryProps=\"").append(l).append(":\"");
            }
            if (a.isLinkNode()) {
                sb.append(" mrvLinkNodeRep=\"").append(a.getMinRepetitions()).append(':').append(a.getMaxRepetitions())
                        .append("\" mrvLinkNodeOut=\"a").append(m.indexOf(a.getLigand(a.getLinkNodeOuterAtom(0))) + 1)
                        .append(",a").append(m.indexOf(a.getLigand(a.getLinkNodeOuterAtom(1))) + 1).append("\"");
            }
            int ap = 0;
            for (MolAtom l : a.getLigands()) {
                ap |= l.getAtno() == MolAtom.ATTACHMENT ? l.getRgroupAttachmentPointOrder() : 0;
            }
            if (ap != 0) {
                sb.append(" attachmentPoint=\"").append(ap).append("\"");
            }
            String ps = props(a.propertyKeySet(), a::getProperty);
            sb.append(ps.isEmpty() ? "/>\n" : ">" + ps + "</atom>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            if (b.getAtom1().getAtno() == MolAtom.ATTACHMENT || b.getAtom2().getAtno() == MolAtom.ATTACHMENT) {
                continue;
            }
            sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(m.indexOf(b.getAtom1()) + 1)
                    .append(" a").append(m.indexOf(b.getAtom2()) + 1).append("\" ")
                    .append(t >= MolBond.SINGLE && t <= MolBond.TRIPLE ? "order=\"" + t + "\"" : t == MolBond.AROMATIC ? "order=\"A\"" : "queryType=\"" + QUERY_TYPES[t] + "\"")
                    .append("/>\n");
        }
        sb.append("</bondArray>\n").append(props(Arrays.asList(m.properties().getKeys()), m::getPropertyObject));
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            String role = sg instanceof RepeatingUnitSgroup ? "SruSgroup" : sg instanceof MulticenterSgroup ? "MulticenterSgroup"
                    : sg instanceof SuperatomSgroup ? "SuperatomSgroup" : sg instanceof DataSgroup ? "DataSgroup" : null;
            if (role == null) {
                continue;
            }
            sb.append("<molecule molID=\"").append(id).append("s").append(i + 1).append("\" role=\"").append(role)
                    .append("\" atomRefs=\"").append(refs(m, sg.getAtomArray())).append("\"");
            if (sg instanceof RepeatingUnitSgroup) {
                sb.append(" title=\"").append(esc(sg.getSubscript())).append("\" connect=\"")
                        .append(CONNECT[sg.getConnectivity()]).append("\"");
            } else if (sg instanceof MulticenterSgroup) {
                sb.append(" center=\"").append(refs(m, new MolAtom[] {((MulticenterSgroup) sg).getCentralAtom()})).append("\"");
            } else if (sg instanceof SuperatomSgroup) {
                sb.append(" title=\"").append(esc(sg.getSubscript())).append("\"");
            } else {
                sb.append(" fieldName=\"").append(esc(((DataSgroup) sg).getFieldName())).append("\" fieldData=\"")
                        .append(esc(((DataSgroup) sg).getData())).append("\"");
            }
            sb.append("/>\n");
        }
        sb.append("</molecule>\n");
    }

    private static final String[] QUERY_TYPES = {"Any", "1", "2", "3", "A", "SD", "SA", "DA", "8", "9", "10"};
    private static final String[] CONNECT = {"ht", "hh", "eu"};

    private static String refs(Molecule m, MolAtom[] atoms) {
        StringBuilder sb = new StringBuilder();
        for (MolAtom a : atoms) {
            sb.append(sb.length() > 0 ? " " : "").append('a').append(m.indexOf(a) + 1);
        }
        return sb.toString();
    }

    private static String elementType(MolAtom a) {
        int z = a.getAtno();
        return z >= 1 && z <= 118 ? a.getSymbol() : z == MolAtom.RGROUP ? "R" : z == MolAtom.PSEUDO ? "*" : a.getSymbol();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Reads the next MRV document from the reader, or null at the end. */
    static Molecule read(BufferedReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
            if (line.contains("</cml>")) {
                break;
            }
        }
        if (sb.toString().isBlank()) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(sb.toString())));
            Element mol = (Element) doc.getElementsByTagName("molecule").item(0);
            if (mol == null) {
                throw new MolFormatException("No molecule in MRV document");
            }
            Molecule root = readMolecule(mol);
            NodeList rgroups = doc.getElementsByTagName("Rgroup");
            if (rgroups.getLength() == 0) {
                return root;
            }
            RgMolecule rg = new RgMolecule(root);
            rg.setName(root.getName());
            rg.setInputFormat("mrv");
            readProps(mol, rg::setPropertyObject);
            for (int i = 0; i < rgroups.getLength(); i++) {
                Element e = (Element) rgroups.item(i);
                int id = Integer.parseInt(e.getAttribute("rgroupID"));
                int index = -1;
                for (Element member : children(e, "molecule")) {
                    index = rg.addRgroup(id, readMolecule(member));
                }
                if (index >= 0) {
                    rg.setRlogicRange(index, e.getAttribute("rlogicRange"));
                    int dep = e.getAttribute("thenR").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("thenR"));
                    rg.setRlogic(index, dep | ("true".equals(e.getAttribute("restH")) ? RgMoleculeUtil.RLOGIC_RESTH : 0));
                    String[] bridge = e.getAttribute("bridge").trim().split("\\s+");
                    if (bridge.length == 2) {
                        rg.setRgroupBridge(index, new RgroupBridgeId(Integer.parseInt(bridge[0]), Integer.parseInt(bridge[1])));
                    }
                }
            }
            return rg;
        } catch (MolFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException("Cannot read MRV: " + e.getMessage(), e);
        }
    }

    static Molecule readMolecule(Element mol) {
        Molecule m = new Molecule();
        m.setName(mol.getAttribute("title"));
        Map<String, MolAtom> ids = new HashMap<>();
        List<Element> atoms = children(children(mol, "atomArray").get(0), "atom");
        for (Element e : atoms) {
            String el = e.getAttribute("elementType");
            int z = MolAtom.numOf(el);
            MolAtom a = z > 0 ? new MolAtom(z) : CdkBridge.pseudoAtom(el.equals("R") ? "R" + e.getAttribute("rgroupRef") : el);
            String qp = e.getAttribute("mrvQueryProps");
            if (qp.startsWith("L")) {
                String[] syms = qp.substring(1).replaceAll(":.*", "").split("[,!]");
                int[] list = new int[syms.length - 1];
                for (int k = 1; k < syms.length; k++) {
                    list[k - 1] = MolAtom.numOf(syms[k]);
                }
                a = new MolAtom(qp.charAt(1) == '!' ? MolAtom.NOTLIST : MolAtom.LIST);
                a.setList(list);
            }
            if (!e.getAttribute("mrvPseudo").isEmpty()) {
                a = CdkBridge.pseudoAtom(e.getAttribute("mrvPseudo"));
            }
            if (!e.getAttribute("x2").isEmpty()) {
                a.setXY(Double.parseDouble(e.getAttribute("x2")), Double.parseDouble(e.getAttribute("y2")));
                m.setDim(2);
            }
            if (!e.getAttribute("formalCharge").isEmpty()) {
                a.setCharge(Integer.parseInt(e.getAttribute("formalCharge")));
            }
            if (!e.getAttribute("isotope").isEmpty()) {
                a.setMassno(Integer.parseInt(e.getAttribute("isotope")));
            }
            if (!e.getAttribute("mrvMap").isEmpty()) {
                a.setAtomMap(Integer.parseInt(e.getAttribute("mrvMap")));
            }
            if (!e.getAttribute("mrvAlias").isEmpty()) {
                a.setAliasstr(e.getAttribute("mrvAlias"));
            }
            ids.put(e.getAttribute("id"), a);
            readProps(e, a::putProperty);
            m.add(a);
        }
        List<Element> bondArray = children(mol, "bondArray");
        for (Element e : bondArray.isEmpty() ? List.<Element>of() : children(bondArray.get(0), "bond")) {
            String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
            String order = e.getAttribute("order");
            int q = Arrays.asList(QUERY_TYPES).indexOf(e.getAttribute("queryType"));
            int t = order.equals("A") ? MolBond.AROMATIC : !order.isEmpty() ? Integer.parseInt(order) : q >= 0 ? q : MolBond.ANY;
            m.add(new MolBond(ids.get(refs[0]), ids.get(refs[1]), t));
        }
        for (Element e : atoms) {
            MolAtom a = ids.get(e.getAttribute("id"));
            String rep = e.getAttribute("mrvLinkNodeRep");
            if (!rep.isEmpty()) {
                String[] out = e.getAttribute("mrvLinkNodeOut").split(",");
                a.setMinRepetitions(Integer.parseInt(rep.split(":")[0]));
                a.setMaxRepetitions(Integer.parseInt(rep.split(":")[1]));
                for (int k = 0; k < 2 && out.length == 2; k++) {
                    a.setLinkNodeOuterAtom(k, a.getLigandIndex(ids.get(out[k].trim())));
                }
            }
            String ap = e.getAttribute("attachmentPoint");
            if (!ap.isEmpty()) {
                int v = Integer.parseInt(ap);
                for (int order = 1; order <= 2; order++) {
                    if ((v & order) != 0) {
                        a.addRgroupAttachmentPoint(order, MolBond.SINGLE);
                    }
                }
            }
        }
        for (Element e : children(mol, "molecule")) {
            Sgroup sg = readSgroup(m, e, ids);
            if (sg != null) {
                m.addSgroup(sg, false);
            }
        }
        m.setInputFormat("mrv");
        readProps(mol, m::setPropertyObject);
        return m;
    }

    private static Sgroup readSgroup(Molecule m, Element e, Map<String, MolAtom> ids) {
        String role = e.getAttribute("role");
        Sgroup sg;
        if (role.equals("SruSgroup")) {
            RepeatingUnitSgroup ru = new RepeatingUnitSgroup(m);
            ru.setSubscript(e.getAttribute("title").isEmpty() ? "n" : e.getAttribute("title"));
            ru.setConnectivity(Math.max(0, Arrays.asList(CONNECT).indexOf(e.getAttribute("connect"))));
            sg = ru;
        } else if (role.equals("MulticenterSgroup")) {
            MulticenterSgroup mc = new MulticenterSgroup(m);
            mc.setCentralAtom(ids.get(e.getAttribute("center")));
            mc.getCentralAtom().setAtno(MolAtom.MULTICENTER);
            sg = mc;
        } else if (role.equals("SuperatomSgroup")) {
            sg = new SuperatomSgroup(m);
            sg.setSubscript(e.getAttribute("title"));
        } else if (role.equals("DataSgroup")) {
            DataSgroup d = new DataSgroup(m);
            d.setFieldName(e.getAttribute("fieldName"));
            d.setData(e.getAttribute("fieldData"));
            d.setQueryOp(e.getAttribute("queryOp").isEmpty() ? null : e.getAttribute("queryOp"));
            sg = d;
        } else if (role.matches("(Copolymer|Component|Mixture|Formulation)Sgroup")) {
            String st = e.getAttribute("subtype");
            sg = new Sgroup(m, beldetia.struc.SgroupType.valueOf(role.replace("Sgroup", "").toUpperCase()
                    + (st.matches("ALT|RAN|BLK") ? "_" + st : "")));
            sg.setSubscript(e.getAttribute("title"));
        } else {
            return null;
        }
        for (Element c : children(e, "molecule")) {
            Sgroup child = readSgroup(m, c, ids);
            if (child != null) {
                m.addSgroup(child, false);
                sg.addChildSgroup(child);
            }
        }
        for (String ref : e.getAttribute("atomRefs").trim().split("\\s+")) {
            if (ids.containsKey(ref)) {
                sg.add(ids.get(ref));
            }
        }
        if (sg instanceof RepeatingUnitSgroup) {
            CdkBridge.starEnds((RepeatingUnitSgroup) sg);
        }
        return sg;
    }

    /** String properties, and byte[] ones in base64, as a propertyList. */
    private static String props(Iterable<String> keys, java.util.function.Function<String, Object> get) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            Object v = get.apply(k);
            if (v instanceof String && !((String) v).isEmpty() || v instanceof byte[]) {
                sb.append("<property dictRef=\"").append(esc(k)).append("\"><scalar").append(v instanceof String ? ">" + esc((String) v)
                        : " dataType=\"xsd:base64Binary\">" + java.util.Base64.getEncoder().encodeToString((byte[]) v)).append("</scalar></property>");
            }
        }
        return sb.length() == 0 ? "" : "<propertyList>" + sb + "</propertyList>\n";
    }

    private static void readProps(Element parent, java.util.function.BiConsumer<String, Object> put) {
        for (Element list : children(parent, "propertyList")) {
            for (Element p : children(list, "property")) {
                Element v = children(p, "scalar").get(0);
                put.accept(p.getAttribute("dictRef"), v.getAttribute("dataType").equals("xsd:base64Binary")
                        ? java.util.Base64.getDecoder().decode(v.getTextContent().trim()) : v.getTextContent());
            }
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                l.add((Element) n);
            }
        }
        return l;
    }
}
