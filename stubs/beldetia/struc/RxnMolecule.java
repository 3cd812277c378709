// Stand-in for the outside toolkit (not this project's code): a reaction of reactant, agent and
// product molecules; atom indexes run over the reactants, then the agents, then the products.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    private final List<List<Molecule>> components = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

    @Override
    public Molecule newInstance() {
        return new RxnMolecule();
    }

    public static RxnMolecule getReaction(Molecule m) {
        return m instanceof RxnMolecule ? (RxnMolecule) m : null;
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    public void addComponent(Molecule m, int type) {
        components.get(type).add(m);
        fuse(m);
    }

    public int getComponentCount(int type) {
        return components.get(type).size();
    }

    public Molecule getComponent(int type, int i) {
        return components.get(type).get(i);
    }

    public int getReactantCount() {
        return getComponentCount(REACTANTS);
    }

    public int getProductCount() {
        return getComponentCount(PRODUCTS);
    }

    public int getAgentCount() {
        return getComponentCount(AGENTS);
    }

    public Molecule[] getReactants() {
        return components.get(REACTANTS).toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components.get(PRODUCTS).toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components.get(AGENTS).toArray(new Molecule[0]);
    }

    @Override
    public void clonecopy(Molecule m) {
        if (!(m instanceof RxnMolecule)) {
            super.clonecopy(m);
            return;
        }
        RxnMolecule r = (RxnMolecule) m;
        r.removeAll();
        for (int t = 0; t < 3; t++) {
            r.components.get(t).clear();
            for (Molecule c : components.get(t)) {
                r.addComponent(c.clone(), t);
            }
        }
    }
}
