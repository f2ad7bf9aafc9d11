/*
 * Backs a five-column Swing certificate picker: an icon that shows whether a private key is
 * present, the subject name, the issuer name, the validity range and the provider id. Rows come
 * from a private copy of the given certificates. setCerts refills that copy, moves entries whose
 * provider id is "MSCSP" behind the others, and fires a data-changed event. Subject and issuer
 * text is built by getNameFromDN from the common name and organization of the distinguished name.
 */
package md.cts.moldsign.msccm.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateModel;
import md.ghesar.Resource;

public class CustomCertificatePopupTableModel extends AbstractTableModel
{

    private final String[] columnNames =
    {
        "", "Name", "Issuer", "Validity period", "Provider"
    };

    private final List<CertificateModel> certs;

    public CustomCertificatePopupTableModel(Collection<CertificateModel> certs)
    {
        this.certs = new ArrayList<>(certs);
    }

    /**
     * Casts the principal to the IAIK Name type, so any other Principal implementation throws
     * ClassCastException, and a null principal yields an empty string. For CN "A" with O "B" the
     * result is "A (B)". If O is absent, string concatenation gives "A (null)". If the common name
     * is null or empty, only the organization value is returned, which may itself be null.
     */
    public static String getNameFromDN(Principal p)
    {
        String name = "";
        Name n = (Name) p;
        if (n != null)
        {
            name = n.getRDN(ObjectID.commonName);
            if (name != null && !name.isEmpty())
            {
                name += " (" + n.getRDN(ObjectID.organization) + ")";
            } else
            {
                name = n.getRDN(ObjectID.organization);
            }
        }
        return name;
    }

    public void setCerts(Collection<CertificateModel> certs)
    {
        this.certs.clear();
        this.certs.addAll(certs);
        // The comparator ranks an element with provider id "MSCSP" after one without it, so those
        // entries end up at the bottom of the table.
        this.certs.sort((o1, o2) ->
        {
            if ("MSCSP".equals(o1.getProviderId()))
            {
                return 1;
            }
            if ("MSCSP".equals(o2.getProviderId()))
            {
                return -1;
            }
            return 0;
        });
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return certs.size();
    }

    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col)
    {

        CertificateModel cert = certs.get(row);
        Object retVal;

        switch (col)
        {
            case 0 ->
            {
                // A new icon is loaded from the image resource on every call, and the table calls
                // getValueAt for each row it paints.
                retVal = cert.isPrivateKeyPresent() ? new ImageIcon(Resource.getImage("/icon_certificate.png"))
                        : new ImageIcon(Resource.getImage("/icon_certificate_no_key.png"));
            }
            case 1 ->
            {
                retVal = getNameFromDN(cert.getCertificate().getSubjectDN());
            }
            case 2 ->
            {
                retVal = getNameFromDN(cert.getCertificate().getIssuerDN());
            }
            case 3 ->
            {
                // Both bounds use the default locale's medium date and time style, joined by " -
                // ", for example "start - end".
                retVal = formatDate(cert.getCertificate().getNotBefore()) + " - " + formatDate(cert.getCertificate().getNotAfter());
            }
            case 4 ->
            {
                retVal = cert.getProviderId();
            }
            default ->
            {
                retVal = null;
            }
        }

        return retVal;
    }

    /**
     * A new formatter is created on each call rather than being kept in a field.
     */
    private String formatDate(Date d)
    {
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM,
                Locale.getDefault());
        return df.format(d);
    }

    public CertificateModel getCertificateAt(int selectedRow)
    {
        return certs.get(selectedRow);
    }

    public boolean isEmpty()
    {
        return certs.isEmpty();
    }
}
