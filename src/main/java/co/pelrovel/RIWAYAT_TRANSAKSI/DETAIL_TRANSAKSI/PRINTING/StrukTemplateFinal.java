/*
 * Names a receipt template and holds its ordered TemplateStruk elements and an optional id;
 * toString gives the name, so the object shows as its name wherever it is rendered as text.
 */
package co.pelrovel.RIWAYAT_TRANSAKSI.DETAIL_TRANSAKSI.PRINTING;

import java.io.Serializable;
import java.util.ArrayList;

public class StrukTemplateFinal implements Serializable {
    String nama_template;
    String id_template;

    /**
     * Leaves the element list and id null, which tidakPunyaCatatan reports as having no element
     * with option 2.
     */
    public StrukTemplateFinal(String nama_template){
        this.nama_template = nama_template;
    }

    public ArrayList<TemplateStruk> getTemplateStruks() {
        return templateStruks;
    }

    /**
     * True when the list is null, empty, or has no element with pilihan_opsi 2; the first match
     * returns false.
     */
    public boolean tidakPunyaCatatan(){
        if(templateStruks != null){
            for(TemplateStruk ts : templateStruks){
                if(ts.getPilihan_opsi()==2){
                    return false;
                }
            }
        }
        return true;
    }

    public void setTemplateStruks(ArrayList<TemplateStruk> templateStruks) {
        this.templateStruks = templateStruks;
    }

    ArrayList<TemplateStruk> templateStruks;

    public String getNama_template() {
        return nama_template;
    }

    public void setNama_template(String nama_template) {
        this.nama_template = nama_template;
    }

    @Override
    public String toString() {
        return nama_template;
    }
    /**
     * Stores the given list itself, so later changes to that list show up here.
     */
    public StrukTemplateFinal (String nama_template,ArrayList<TemplateStruk> templateStruks,String id_template){
        this.templateStruks = templateStruks;
        this.nama_template = nama_template;
        this.id_template = id_template;
    }

    public String getIdTemplate() {
        return id_template;
    }
}
