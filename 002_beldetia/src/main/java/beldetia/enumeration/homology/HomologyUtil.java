/*
 * Answers questions about homology group aliases by looking them up in HomologyGroup; for
 * membership and convertibility it falls back to a set of names built from files in a user
 * directory. containsHomology scans a plain molecule, or the root and every R-group member of an
 * RgMolecule, for a selected pseudo atom whose alias passes isHomology. The user-defined name set
 * is a static field filled on first need and not rebuilt afterwards, so every caller shares it.
 */
package beldetia.enumeration.homology;

import beldetia.enumeration.SelectionUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomologyUtil {

    /**
     * Null until initUserDefinedHomologies runs; afterwards it holds the base names of the .mrv
     * files found, possibly none.
     */
    private static Set<String> userDefinedHomologiesInDir = null;

    private HomologyUtil( ) {
        throw new AssertionError("HomologyConstants is not allowed to be instantiated.");
    }

    public static boolean isHandledHomology( String alias ) {
        HomologyGroup g = HomologyGroup.get( alias );
        return ( g != null && g.isHandled() );
    }

    public static boolean isConvertibleHomology( String alias ) {
        if ( alias == null ) {
            return false;
        }
        // The alias is normalized before both the built-in lookup and the user-defined lookup,
        // whereas isHandledHomology looks up the raw alias.
        String uniformAlias = HomologyGroup.getUniformAlias( alias );
        HomologyGroup g = HomologyGroup.get( uniformAlias );
        if ( g != null && g.isConvertible() ) {
            return true;
        }
        // Reached only when no built-in convertible group matches, so the directory is read only
        // when it is needed.
        initUserDefinedHomologies();
        return userDefinedHomologiesInDir.contains( uniformAlias );
    }

    private static void initUserDefinedHomologies() {
        // A non-null set, even an empty one left by a missing directory or an unreadable listing,
        // counts as initialized, so the directory is never retried.
        if (userDefinedHomologiesInDir != null) {
            return;
        }
        // Assigned before the directory checks, so each early return below still leaves an empty
        // set rather than null.
        userDefinedHomologiesInDir = new HashSet<String>();
        File dir = DotfileUtil.getDotFile( "homology/user_def_groups" );
        if ( dir == null ) {
            return;
        }
        String[] files = dir.list();
        if ( files == null ) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for ( String f : files ) {
            // Splits on a literal dot; only names with exactly one dot and the case-sensitive
            // extension "mrv" are kept, e.g. "alkyl.mrv" gives "alkyl", while "a.b.mrv" (three
            // parts) and "x.MRV" are skipped.
            String[] name = f.split( "\\." );
            if ( name.length != 2 || !name[1].equals( "mrv" ) ) {
                continue;
            }
            names.add( name[0] );
        }
        userDefinedHomologiesInDir.addAll( names );
    }

    public static boolean isHomology( String alias ) {
        HomologyGroup g = HomologyGroup.get( alias );
        if ( g != null) {
            return true;
        }
        initUserDefinedHomologies();
       // The built-in check uses the raw alias, but the user-defined check uses its uniform form.
       return userDefinedHomologiesInDir.contains( HomologyGroup.getUniformAlias( alias ) );
    }

    public static boolean isAtomicHomology( String alias ) {
        HomologyGroup g = HomologyGroup.get( alias );
        return ( g != null && g.isAtomic() );
    }

    public static boolean isFullCyclicHomology( String alias ) {
        HomologyGroup g = HomologyGroup.get( alias );
        return ( g != null && g.isFullCyclic() );
    }

    public static boolean isCyclicHomology( String alias ) {
        HomologyGroup g = HomologyGroup.get( alias );
        return ( g != null && g.isCyclic() );
    }

    public static boolean containsHomology( Molecule target ) {
        if (target == null) {
            return false;
        }
        if (target instanceof RgMolecule) {
            return hasRgMolHomology( (RgMolecule)target );
        } else {
            return hasMolHomology( target );
        }
    }

    private static boolean hasRgMolHomology( RgMolecule target ) {
        // The root is checked first, then each member of each R-group, stopping at the first hit.
        if( hasMolHomology( target.getRoot() ) ) {
            return true;
        }
        int rgroupCount = target.getRgroupCount();
        for (int i=0; i<rgroupCount; i++) {
            int rgroupMemberCount = target.getRgroupMemberCount( i );
            for( int j=0; j<rgroupMemberCount; j++ ) {
                if ( hasMolHomology( target.getRgroupMember( i , j ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMolHomology( Molecule target ) {
        if ( target == null ) {
            return false;
        }
        for (int i=0; i<target.getAtomCount(); i++) {
            MolAtom atom = target.getAtom( i );
            String alias = atom.getAliasstr();
            // All four conditions must hold, so an unselected homology atom does not count.
            if ( atom.isPseudo() && alias != null && isHomology( alias ) && SelectionUtil.isSelected( atom ) ) {
                return true;
            }
        }
        return false;
    }

    public static String getStandardHomologyName( String hgName ) {
        HomologyGroup g = HomologyGroup.get( hgName );
        if ( g != null ) {
            // The standard name is whatever the alias collection's iterator yields first.
            return ( String ) g.getAliasNames().iterator().next();
        }
        return HomologyGroup.getUniformAlias( hgName );
    }

    public static Collection<String> getAlternativeHomologyNames( String hgName ) {
        HomologyGroup g = HomologyGroup.get( hgName );
        if ( g != null ) {
            return g.getAliasNames();
        }
        // An unknown name yields a new one-element set holding its uniform alias.
        Set<String> ret = new HashSet<String>();
        ret.add( HomologyGroup.getUniformAlias( hgName ) );
        return ret;
    }

}
