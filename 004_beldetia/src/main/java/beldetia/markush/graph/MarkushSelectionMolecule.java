package beldetia.markush.graph;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;

/**
 * This class is the same as {@code SelectionMolecule} except that it maintains a
 * field which indicates if the graph has foreign bonds. A foreign bond is a bond
 * whose parent differs from the parent of at least one of its atoms.
 * 
 * {@link SelectionMolecule}
 */
public class MarkushSelectionMolecule extends SelectionMolecule 
{
    private static final long serialVersionUID = 9019856025468128049L;

    /**
     * Indicates if the graph has foreign bonds:
     * <ul>
     * <li>-1 - don't know yet</li>
     * <li>0 - there is no foreign bond</li>
     * <li>1 - there is a foreign bond</li>
     * </ul>
     */
    private transient int foreign = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setBond(final int i, final MolBond bond)
    {
        super.setBond(i, bond);

        // Once a foreign bond has been seen, the flag stays 1 and further checks are skipped.
        // Replacing that bond later does not reset it.
        if (this.foreign != 1)
        {
            this.updateForeign(bond);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addBond0(final MolBond bond)
    {
        super.addBond0(bond);

        if (this.foreign != 1)
        {
            this.updateForeign(bond);
        }
    }

    /**
     * Returns the bonds of the atom, including bonds of this graph that
     * connect the atom but are not listed by the atom itself.
     * 
     * @param atom
     *            MolAtom
     * @return bonds of the atom
     */
    protected MolBond[] getBonds(final MolAtom atom)
    {
        ArrayList<MolBond> list = new ArrayList<MolBond>();

        int count = atom.getBondCount();

        for (int i = 0; i < count; i++)
        {
            MolBond bond = atom.getBond(i);

            list.add(bond);
        }

        // The scan over this graph's bonds is skipped only when no foreign bond is known to exist.
        // While the flag is -1, the scan also works it out.
        if (this.foreign != 0)
        {
            for (int i = 0; i < bondCount; i++)
            {
                MolBond bond = this.theBonds[i];

                if (this.foreign == -1)
                {
                    this.updateForeign(bond);
                }

                if ((bond.getAtom1() == atom) || (bond.getAtom2() == atom))
                {
                    // The atom's own bonds are already in the list, so each bond is kept only
                    // once.
                    if (!list.contains(bond))
                    {
                        list.add(bond);
                    }
                }
            }

            if (this.foreign == -1)
            {
                // Every bond has been checked at this point, so a flag still at -1 means that none
                // is foreign.
                this.foreign = 0;
            }
        }

        return list.toArray(new MolBond[list.size()]);
    }

    /**
     * Returns a clone of the object.
     * 
     * @return MarkushSelectionMolecule
     */
    @Override
    public MarkushSelectionMolecule clone()
    {
        MarkushSelectionMolecule copy = new MarkushSelectionMolecule();

        this.clonecopy(copy);

        return copy;
    }

    private void updateForeign(final MolBond bond)
    {
        // A bond is foreign when its parent differs from the parent of either of its atoms.
        if ((bond.getParent() != bond.getAtom1().getParent()) || (bond.getParent() != bond.getAtom2().getParent()))
        {
            this.foreign = 1;
        }
    }

}
