// Stand-in for the outside toolkit (not this project's code): S-group types.
package beldetia.struc;

public enum SgroupType {
    ANY, SUPERATOM, MULTIPLE, SRU, MONOMER, MER, COPOLYMER, COPOLYMER_ALT, COPOLYMER_BLK, COPOLYMER_RAN,
    CROSSLINK, GRAFT, MODIFICATION, COMPONENT, MIXTURE, FORMULATION, DATA, GENERIC, AMINOACID, MULTICENTER
}
