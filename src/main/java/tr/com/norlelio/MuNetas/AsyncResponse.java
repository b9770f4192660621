package tr.com.norlelio.MuNetas;

/***
 * Interface for processing async CloudHandler requests,
 * override processFinish function to apply handling
 * ***/
public interface AsyncResponse {
    /***
     * Function for handling output of Cloud Handler response
     * @param output Response from the server
     ***/
    void processFinish(String output);
}
