package beldetia.enumeration.supergraph.util;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MoleculeGraph;
import beldetia.util.DFS;
import beldetia.util.DFSVisitor;

/** Find atoms belonging to chains connecting two different Markush connectivity groups.
 *
 */
class MarkushBetweenConnsClassifier extends DFS {

    /** Flags showing which atoms were found to be 'between' connectivity groups
     */
    private boolean between[];

    /** Attachment order of the root atom's first attachment
     */
    private int rootOrder = 0;


    /** Visitor to search for atoms belonging to a chain connecting two different connectivity groups.
     */
    class MBCCVisitor extends DFSVisitor {

        MBCCVisitor(DFS dfs) {
            super(dfs);
        }

        public void visit(int atom) {
            // atom is 'between' if its first attachment belongs to a different connectivity group than the root's
            if (hasAttachments(atom) && attachmentOrders(atom)[0] != rootOrder) {
                // Flag every atom on the current path from the root, then the atom itself, so the
                // whole connecting chain is marked.
                for (int i = pathlen - 1; i >= 0; i--) {
                    between[path[i]] = true;
                }
                between[atom] = true;
            }
        }
    }

    public void classify(MoleculeGraph graph) {
        setCgraph(graph);
        // The visitor is added once, so repeated classify calls don't register duplicates.
        if (visitors == null) {
            addVisitor(new MBCCVisitor(this));
        }
        traverseAll();
    }

    public void traverseAll() {
        setAllPathMode(true);
        for (int i = 0; i < ctab.length; i++) {
            // Atoms without attachment orders never start a traversal; they are flagged only
            // through a path.
            if (visited[i] == 0 && hasAttachments(i)) {
                int[] orders = attachmentOrders(i);
                if (orders.length == 2) { // edge atoms between two connectivity groups are 'between' themselves
                    // A nonzero visited value keeps this atom from being taken as a root again.
                    visited[i] = 2;
                    between[i] = true;
                } else {
                    // otherwise traverse and check for different connectivity groups
                    rootOrder = orders[0];
                    dfsroot = dfsindex;
                    traverse(i);
                }
            }
        }
    }

    public boolean isAtomBetween(int atom) {
        return between[atom];
    }

    private int[] attachmentOrders(int atom) {
        return MolImportUtil.getAttachmentOrders(cgraph.getAtom(atom));
    }

    private boolean hasAttachments(int atom) {
        return attachmentOrders(atom).length != 0;
    }

    @Override
    public void init() {
        // Cleared so flags from an earlier graph don't carry over.
        for (int i = 0; i < between.length; i++) {
            between[i] = false;
        }
        super.init();
    }

    @Override
    protected void alloc(int n) {
        between = new boolean[getPreferredSize(n)];
        super.alloc(n);
    }
}
