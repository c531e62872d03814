/*
 * Describes one element of a receipt template: its kind, fixed at construction, plus an optional
 * title and text and their styling. Styling defaults to left aligned, normal size, not bold and
 * not underlined.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import java.io.Serializable;

public class TemplateStruk implements Serializable {


    public String getText() {
        return text;
    }

    /**
     * text and judul stay null until set.
     */
    private String text;
    private String alignments = "left";//left,center,right
    private String font_size = "normal";//normal,big
    private boolean bold = false;
    private boolean underline = false;
    /**
     * Option value: 2 is the value StrukTemplateFinal.tidakPunyaCatatan looks for, and the default
     * 3 is not.
     */
    private Integer pilihan_opsi = 3;
    /**
     * Has no setter, so the kind cannot change after construction.
     */
    private TemplateTipe tipe_struk;

    public TemplateStruk(TemplateTipe tipe_struk){
        this.tipe_struk = tipe_struk;
    }

    public TemplateTipe getTipe_struk() {
        return tipe_struk;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAlignments() {
        return alignments;
    }

    public void setAlignments(String alignments) {
        this.alignments = alignments;
    }

    public String getFont_size() {
        return font_size;
    }

    public void setFont_size(String font_size) {
        this.font_size = font_size;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public Integer getPilihan_opsi() {
        return pilihan_opsi;
    }

    public void setPilihan_opsi(Integer pilihan_opsi) {
        this.pilihan_opsi = pilihan_opsi;
    }

    public String getJudul() {
        return judul;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    private String judul;
}
