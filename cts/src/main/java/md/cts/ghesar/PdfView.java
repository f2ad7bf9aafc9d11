/*
 * Modal dialog that renders a PDF page by page and lets the user click where the signature's
 * lower-left corner should go. The constructor loads the document, builds the controls, renders
 * the first page, and blocks in setVisible until OK, Cancel or closing the window disposes the
 * dialog. The document is closed after that, so callers read the results afterwards from stored
 * fields and the spinner. A click is converted from image pixels back to PDF coordinates with the
 * same SCALE used for rendering.
 */
package md.cts.ghesar;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal preview of a PDF: the user picks the page and clicks the place of the visible signature.
 */
public final class PdfView extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(PdfView.class);
    /**
     * 1.25 image pixels per PDF point, i.e. 90 dpi; pagePressed divides by it to undo the scaling.
     */
    private static final float SCALE = 1.25f;
    private final PDDocument document;
    /**
     * Corner used when the user never clicks, in PDF points.
     */
    private Point sigPoint = new Point(22, 72);
    /**
     * Set only by OK; Cancel and closing the window leave it false.
     */
    private boolean success;

    /**
     * Shows the preview and returns when it is closed.
     *
     * @param fileName the PDF
     * @throws IOException if the PDF can't be read
     */
    public PdfView(String fileName) throws IOException {
        // No owner and modal, so setVisible below blocks until the dialog is disposed.
        super((Frame) null, "Place of the signature", true);
        document = PDDocument.load(new File(fileName));
        // The document has to stay open while the dialog renders pages and handles clicks, and is
        // closed only once the modal wait has ended.
        try {
            initComponents();
            showPage();
            setVisible(true);
        } finally {
            document.close();
        }
    }

    private void initComponents() {
        // The range is 1 to the page count; a document with no pages makes the maximum 0, below
        // the value 1, and the model constructor throws IllegalArgumentException.
        pageSpinner = new JSpinner(new SpinnerNumberModel(1, 1, document.getNumberOfPages(), 1));
        appearanceCheckBox = new JCheckBox("Visible signature", true);
        pointLabel = new JLabel("Click the place of the signature");
        pageLabel = new JLabel();
        JScrollPane scrollPane = new JScrollPane(pageLabel);
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        JLabel spinnerLabel = new JLabel("Page");

        pageLabel.setVerticalAlignment(SwingConstants.TOP);
        pageLabel.setHorizontalAlignment(SwingConstants.LEFT);
        // The icon is aligned top-left in the label, so the event's coordinates are image pixels
        // from the page image's top-left corner.
        pageLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                pagePressed(event);
            }
        });
        // Each page change re-renders; the previously chosen point is kept as it is.
        pageSpinner.addChangeListener(event -> showPage());
        okButton.addActionListener(event -> {
            success = true;
            dispose();
        });
        cancelButton.addActionListener(event -> dispose());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(scrollPane, 300, 700, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup().addComponent(spinnerLabel).addComponent(pageSpinner, 60, 60, 60)
                        .addComponent(appearanceCheckBox).addComponent(pointLabel, 0, 200, Short.MAX_VALUE)
                        .addComponent(okButton).addComponent(cancelButton)));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(scrollPane, 300, 700, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(spinnerLabel).addComponent(pageSpinner)
                        .addComponent(appearanceCheckBox).addComponent(pointLabel).addComponent(okButton).addComponent(cancelButton)));
        // Closing the window disposes the dialog just like Cancel, ending the modal wait with
        // success false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    private void showPage() {
        try {
            // Renders the selected page by its 0-based index; on a rendering error the previous
            // image stays shown.
            pageLabel.setIcon(new ImageIcon(new PDFRenderer(document).renderImage(getFinalPage() - 1, SCALE)));
        } catch (IOException ex) {
            logger.error("", ex);
        }
    }

    /** Image pixels (origin top-left) to PDF page coordinates (origin bottom-left). */
    private void pagePressed(MouseEvent event) {
        PDRectangle box = document.getPage(getFinalPage() - 1).getCropBox();
        // Example: crop box from (0, 0) to (595, 842), click at pixel (100, 200): x = 0 + 100 /
        // 1.25 = 80, y = 842 - 200 / 1.25 = 682.
        sigPoint = new Point(Math.round(box.getLowerLeftX() + event.getX() / SCALE), Math.round(box.getUpperRightY() - event.getY() / SCALE));
        pointLabel.setText(sigPoint.x + ", " + sigPoint.y);
    }

    /** The lower-left corner of the signature, in PDF page coordinates (origin bottom-left). */
    public Point getSigPoint() {
        return sigPoint;
    }

    /** The page of the signature, 1-based. */
    public int getFinalPage() {
        // Read from the spinner's model, so it still answers after the dialog is disposed.
        return (Integer) pageSpinner.getValue();
    }

    /** True if the signature is to be visible. */
    public boolean getAppearance() {
        return appearanceCheckBox.isSelected();
    }

    /** True if the user confirmed with OK. */
    public boolean getSuccess() {
        return success;
    }

    private JCheckBox appearanceCheckBox;
    private JLabel pageLabel;
    private JSpinner pageSpinner;
    private JLabel pointLabel;
}
