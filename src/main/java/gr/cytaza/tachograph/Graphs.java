/*
 * Pairs an option string with its data string, both set at construction and read through getters.
 */
package gr.cytaza.tachograph;

public class Graphs {

    String option;
    String data;

    public Graphs(String option, String data){
        this.option = option;
        this.data = data;
    }

    public String getOption(){
        return this.option;
    }
    public String getData(){
        return this.data;
    }
}
