/*
 * Adapts a list of XAdES signatures to Swing's TreeModel. A fixed string acts as the root, the
 * top-level signatures are its children, and each signature's children are its counter-signatures,
 * nested to any depth. Parent lookup and removal walk the tree recursively, starting from the
 * top-level list. Listener registration and value edits do nothing, so after setSignatures or
 * removeSignature no event reaches attached views.
 */
package md.cts.moldsign.msccm.models;

import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

public class CustomSignatureModel implements TreeModel
{

    /**
     * This field is null until the list-taking constructor or setSignatures sets it. The list is
     * held rather than copied, so removeSignature changes the caller's list.
     */
    private List<XAdESSignatureModel> signatures;

    public CustomSignatureModel()
    {
    }

    public CustomSignatureModel(List<XAdESSignatureModel> signatures)
    {
        this.signatures = signatures;
    }

    public Object getRoot()
    {
        return "Signatures";
    }

    /**
     * Any parent that is not a signature, including the root string, is treated as the root. For a
     * signature with no counter-signature list, getChildCount reports 0, so a tree does not ask
     * for its children.
     */
    public Object getChild(Object parent, int index)
    {
        List<XAdESSignatureModel> counterSig;
        if (parent instanceof XAdESSignatureModel)
        {
            XAdESSignatureModel sigModel = (XAdESSignatureModel) parent;
            counterSig = sigModel.getCounterSignatures();
        } else
        {
            counterSig = signatures;
        }

        return counterSig.get(index);
    }

    public int getChildCount(Object parent)
    {
        if (parent instanceof XAdESSignatureModel)
        {
            XAdESSignatureModel sig = (XAdESSignatureModel) parent;
            if (sig.getCounterSignatures() != null)
            {
                return sig.getCounterSignatures().size();
            } else
            {
                return 0;
            }
        } else
        {
            return signatures.size();
        }
    }

    /**
     * Only the counter-signature lists below the top-level signatures are searched. It therefore
     * returns null for the root, for any node that is not a signature, and for a top-level
     * signature.
     */
    public XAdESSignatureModel getParent(Object node)
    {
        XAdESSignatureModel result = null;
        if (node instanceof XAdESSignatureModel)
        {
            XAdESSignatureModel signature = (XAdESSignatureModel) node;
            for (Iterator<XAdESSignatureModel> iterator = signatures.iterator(); iterator.hasNext();)
            {
                XAdESSignatureModel model = iterator.next();
                result = getParent(signature, model);
                if (result != null)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Searches depth-first. Each counter-signature of parrentSearch is compared with child by
     * equals, and if it does not match the search recurses into it. The first signature whose
     * direct counter-signature equals child is returned. Example: A is countersigned by B, and B
     * by C. Asking for C's parent finds B in A's list, which is not C, then recurses into B, finds
     * C there and returns B.
     */
    private XAdESSignatureModel getParent(XAdESSignatureModel child,
            XAdESSignatureModel parrentSearch)
    {
        XAdESSignatureModel result = null;
        if (parrentSearch.getCounterSignatures() == null)
        {
            return null;
        }

        List<XAdESSignatureModel> counterSignatures = parrentSearch.getCounterSignatures();
        for (XAdESSignatureModel sig : counterSignatures)
        {
            if (sig.equals(child))
            {
                result = parrentSearch;
                break;
            } else
            {
                result = getParent(child, sig);
                if (result != null)
                {
                    break;
                }
            }
        }
        return result;

    }

    public boolean isLeaf(Object node)
    {
        if (node instanceof XAdESSignatureModel)
        {
            XAdESSignatureModel sig = (XAdESSignatureModel) node;
            if (sig.getCounterSignatures() != null)
            {
                return sig.getCounterSignatures().isEmpty();
            } else
            {
                return true;
            }
        } else
        {
            // The root counts as a leaf when no list has been set or the list is empty, so an
            // empty tree shows no expandable root.
            return signatures == null || signatures.isEmpty();
        }
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    /**
     * The root's children are the top-level signatures, a signature's its counter-signatures; -1
     * for a node that is not a child of the parent.
     */
    public int getIndexOfChild(Object parent, Object child)
    {
        // A signature parent supplies its counter-signatures and any other parent supplies the
        // top-level list, the same choice that getChild makes.
        List<XAdESSignatureModel> signatures = parent instanceof XAdESSignatureModel parentModel
                ? parentModel.getCounterSignatures() : this.signatures;
        for (int i = 0; i < signatures.size(); i++)
        {

            XAdESSignatureModel childModel = signatures.get(i);
            if (childModel.equals(child))
            {
                return i;
            }
        }

        return -1;
    }

    public void addTreeModelListener(TreeModelListener l)
    {
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
    }

    public List<XAdESSignatureModel> getSignatures()
    {
        return signatures;
    }

    public void setSignatures(List<XAdESSignatureModel> signatures)
    {
        this.signatures = signatures;
    }

    public boolean removeSignature(String signatureReference)
    {
        return removeSignature(signatures, signatureReference);
    }

    /**
     * Walks the list, and depth-first each signature's counter-signatures, and removes the first
     * signature whose id equals the reference from whichever list holds it. Its own
     * counter-signatures go with it. Returning straight after list.remove keeps the for-each loop
     * from advancing over a list it has just modified. A false result means no id matched at any
     * depth.
     */
    private boolean removeSignature(List<XAdESSignatureModel> list, String signatureReference)
    {
        for (XAdESSignatureModel signature : list)
        {
            if (signature.getId().equals(signatureReference))
            {
                list.remove(signature);
                return true;
            }
            if (signature.getCounterSignatures() != null && !signature.getCounterSignatures().isEmpty())
            {
                // keep searching the following siblings if not found among the counter signatures
                if (removeSignature(signature.getCounterSignatures(), signatureReference))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
