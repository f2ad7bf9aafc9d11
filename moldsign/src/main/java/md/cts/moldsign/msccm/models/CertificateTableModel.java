/*
 * Backs a two-column Swing table of key/value rows, one row per CertificateDetailsModel, with
 * column 0 showing the key name and column 1 the value. The constructor copies the given
 * collection into its own list, and setCerts later refills that same list and fires a data-changed
 * event so that an attached table redraws.
 */
package md.cts.moldsign.msccm.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import md.cts.moldsign.transferobjects.models.CertificateDetailsModel;

public class CertificateTableModel extends AbstractTableModel
{

    private final String[] columnNames =
    {
        "Key", "Value"
    };

    private final List<CertificateDetailsModel> certDetails;

    public CertificateTableModel(Collection<CertificateDetailsModel> certs)
    {
        certDetails = new ArrayList<>(certs);
    }

    /**
     * The list is cleared and refilled in place rather than replaced, and the event must come
     * after the refill so that views re-query the row count and cells.
     */
    public void setCerts(Collection<CertificateDetailsModel> certs)
    {
        certDetails.clear();
        certDetails.addAll(certs);
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return certDetails.size();
    }

    @Override
    public String getColumnName(int col)
    {
        return columnNames[col];
    }

    public Object getValueAt(int row, int col)
    {
        // A row outside the list throws from List.get, and any column other than 0 or 1 yields
        // null.
        CertificateDetailsModel cert = certDetails.get(row);
        switch (col)
        {
            case 0 ->
            {
                return cert.getKeyName();
            }
            case 1 ->
            {
                return cert.getValue();
            }
            default ->
            {
                return null;
            }
        }

    }

    public CertificateDetailsModel getCertificateAt(int selectedRow)
    {
        return certDetails.get(selectedRow);
    }

    public boolean isEmpty()
    {
        return certDetails.isEmpty();
    }
}
