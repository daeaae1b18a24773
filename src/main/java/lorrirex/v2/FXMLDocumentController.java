/*
 * Controller for a small music-player window. A typed query is sent to a web search, and the text
 * of the first result's cite element is loaded into the WebView. A background timer then polls the
 * engine's address every three seconds, downloads that page separately and shows its first script
 * "title" in the label. A combo box loads fixed playlist-randomizer pages, and hover handlers swap
 * icon images. The handlers share the engine, link and timer fields, and initialize must run first
 * because it sets the engine the handlers use.
 */
package lorrirex.v2;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FXMLDocumentController implements Initializable {
    
    
    @FXML
    private Button btn;
    
    @FXML
    private TextField campo;
    
    @FXML
    private Label tocando;
    
    @FXML
    private WebView web;

    @FXML
    private Text opa;
   
    @FXML
    private ImageView parar;
    
    @FXML
    private ImageView avançar;
    
    @FXML
    private ImageView playlist;
    
    @FXML
    private Pane tela2;
    
    @FXML
    private ComboBox plays;
    
    /**
     * Mouse-enter and mouse-exit pairs swap each icon between its hover image and its normal
     * image, loaded from resources next to this class.
     */
    @FXML
    private void parar_entra( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("parar2.png" ) );
        parar.setImage( image );  
    }
    
    @FXML
    private void parar_sai( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("parar.png" ) );
        parar.setImage( image );  
    }
    
    
    @FXML
    private void avançar_entra( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("avançar2.png" ) );
        avançar.setImage( image );  
    }
    
    @FXML
    private void avançar_sai( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("avançar.png" ) );
        avançar.setImage( image );  
    }
    
    /**
     * Acts only while a playlist-randomizer page is showing; it re-requests that page, and any
     * other page is left as it is.
     */
    @FXML
    private void avançar_click( MouseEvent evt ){

        if(engine.getLocation().contains("http://youtube-playlist")){
            engine.reload();

        }
    }
    
    
    /**
     * Moving away from the video also changes what the title timer reads, because the timer
     * follows the engine's current address.
     */
    @FXML
    private void parar_click( MouseEvent evt ){
      
        engine.load("http://www.google.com");
        opa.setText("...");
    }
    
    @FXML
    private void playlist_entra( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("playlist2.png" ) );
        playlist.setImage( image );  
    }
    
    @FXML
    private void playlist_sai( MouseEvent evt ){
      
        Image image = new Image(getClass().getResourceAsStream("playlist1.png" ) );
        playlist.setImage( image ); 
    }
    
    /**
     * Shows or hides the playlist panel, whichever is the opposite of its current state.
     */
    @FXML
    private void playlist_click( MouseEvent evt ){
      
       if(tela2.isVisible()){
          tela2.setVisible(false);
       }else{
         tela2.setVisible(true);
       }
      
    }
    
    
    Boolean sem = true;
    
    /**
     * Assigned in initialize, so every handler here needs initialize to have run first.
     */
    WebEngine engine;
    // Set on the FX thread and by the title timer, so it is volatile.
    volatile String link;
    String título;
    String títuloCurto;
    // The title timer of the latest search; tocar_titulo replaces it.
    volatile Timer timer;
    
    /**
     * Order matters: processo sets link before it is loaded, and tocar_titulo starts the poller
     * only after the load begins.
     */
    @FXML
    private void Btn_Tocar ( ActionEvent e ) throws InterruptedException, IOException
    {
      
      processo();
      engine.load(link);
      tocar_titulo(); 
  
    }
    
    /**
     * Same steps as the button, for the Enter key in the text field; other keys are ignored.
     */
    @FXML
    private void TocarTecla( KeyEvent evt ) throws IOException {
        
        if (evt.getCode() == KeyCode.ENTER) {
          
           processo();
           engine.load(link);
           tocar_titulo();
        }
    }
    
    
    
    /**
     * Runs on the calling FX thread and blocks it for the length of the search request. Only a
     * found result changes link. With no cite element, or on an IOException, link keeps its
     * previous value, so the caller reloads the last link.
     */
    private void processo() {
           // bing
         String codificação = "UTF-8";
           
        try {
            
            // Appending " youtube" steers the search toward video pages; URLEncoder turns spaces
            // into '+'.
            String texto = campo.getText() + " youtube";
            
            // The search base can be overridden with the lorrirex.pesquisa system property; the
            // query is appended directly after it.
            Document resultados = Jsoup.connect(System.getProperty("lorrirex.pesquisa", "https://www.bing.com/search?q=") + URLEncoder.encode(texto , codificação ) )
            .userAgent("Mozilla/5.0 Chrome/26.0.1410.64 Safari/537.31")
            .get();
            
            Elements pegarLinks = resultados.getElementsByTag("cite");
            
            if(pegarLinks.isEmpty()){
                tocando.setText("Sem resultados na pesquisa");
                 return ;
           
            }
           
            // A cite element's text is the address as the result shows it, and it becomes the link
            // loaded next.
            link = pegarLinks.get(0).text();
            
        } catch (IOException e) {
            System.out.println("Erro: " + e);
        }
       
    }
  
    /**
     * Starts one timer per search. Its task runs at delay 0 and never returns while it is current,
     * so the 5000 ms period matters only if the loop exits.
     */
    private void tocar_titulo() throws IOException {
       
          // Each search replaces the previous search's timer, whose loops then end.
          if(timer != null) timer.cancel();
          // The local copy lets the loops compare against the field and notice when a newer call
          // replaces it.
          Timer atual = timer = new Timer();
        timer.schedule( new TimerTask() {
            public void run () {
               
              // keeps updating the title until a newer search replaces this timer
              while(timer == atual){
                try{
                  // The inner loop only exits when this timer is replaced; an IOException,
                  // InterruptedException or ExecutionException drops to the outer loop, which
                  // restarts it.
                  while(timer == atual){
               
                    // Waits 3 seconds between passes so neither the page nor the label is
                    // updated in a tight loop.
                    Thread.sleep(3000);
                    // The engine and the label belong to the FX thread, so they are read and set
                    // there.
                    FutureTask<String> endereço = new FutureTask<>(engine::getLocation);
                    Platform.runLater(endereço);
                    
                    // get() blocks this timer thread until the FX thread has run the task. The
                    // second get() below returns the same stored result.
                    if(endereço.get().contains("youtube-playlist")){
                        
                        // On a randomizer page the label shows the chosen combo value, and the
                        // page is not fetched.
                        Platform.runLater(() -> opa.setText("Playlist '" + plays.getValue() + "'"));
                        
                        
                        }else{
                      
                   // Following the engine's current address lets this pass pick up the title
                   // after the user navigates to another video, or leaves it with "parar".
                   link = endereço.get();
                   // Downloads the page again with Jsoup instead of reading the WebView's DOM, so
                   // each pass makes its own network request.
                   Document doc = Jsoup.connect(link).get();
                  
                  Elements script = doc.select("script");
                        
            
                  // Non-greedy match takes the first "title":"..." value found in the page
                  // scripts; a page without one leaves the label as it is.
                  Pattern p = Pattern.compile( "\"title\":\"(.+?)\"" );
                  Matcher m = p.matcher( script.html());
                 // continue skips to the next pass, which starts with another 3-second wait.
                 if(!m.find()) continue;
                 String title = m.group(1); 
                   
                   // Titles longer than 32 characters are cut to their first 33 and given "..."; a
                   // 40-character title becomes 36 characters. The word swap runs on the cut text,
                   // so a "Video" split by the cut is not replaced.
                   if(title != null && title.length() > 32){
                      títuloCurto = title.substring(0, 33) + "...";
                      String textorevisado = títuloCurto.replace("Video","Music").replace("Vídeo","Música");
                      Platform.runLater(() -> opa.setText(textorevisado));
                    
      
               }else{
                      
         
          // Titles of 32 characters or fewer are shown whole, with the same Video/Música swaps.
          Platform.runLater(() -> opa.setText(title.replace("Video","Music").replace("Vídeo","Música")));
          
               }  
          
               
                    }
                  }
                
                } catch( IOException ex ) {
                   Logger.getLogger( FXMLDocumentController.class.getName() ).log( Level.SEVERE, null, ex );
                } catch( InterruptedException | ExecutionException ex ) {
                    Logger.getLogger( FXMLDocumentController.class.getName() ).log( Level.SEVERE, null, ex );
                }
              }
            
            }
        },
        0,
        5000);

       
    }
    
  
    
  /**
   * Each combo value maps to one randomizer page. Choosing one also hides the playlist panel and
   * sets the label. A null or unlisted value does nothing.
   */
  @FXML
   private void Tocar_playlists( ActionEvent evt ) throws IOException{
            
      // == matches because the combo's items are the same string literals listed in initialize.
      if(plays.getValue() == ("Pop")){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL4o29bINVT4EG_y-k5jGoOu3-Am8Nvi10&&removedups=on");
            tela2.setVisible(false);
            opa.setText("Playlist 'Pop'");
            
      }else if(plays.getValue() == "Rap"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PLw-VjHDlEOgsIgak3vJ7mrcy-OscZ6OAs&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Rap'");
           
      }else if(plays.getValue() == "Indie"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PLrpga-n1MvA-4PrNGdmhteNu4Lkp_09vk&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Indie'");
           
        }else if(plays.getValue() == "Eletrônica"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL_Q15fKxrBb5d4FzxegXGGkW2eAgtukpi&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Eletrônica'");
           
       }else if(plays.getValue() == "Trap"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PLuUrokoVSxlcHkpmmpa-RwKgPQMdbSvlb&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Trap'");
           
      }else if(plays.getValue() == "Rock"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL3485902CC4FB6C67&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Rock'");
           
      }else if(plays.getValue() == "MPB"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL_Q15fKxrBb7C163SjzBIPYMrGcNzb_-X&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'MPB'");
           
      }else if(plays.getValue() == "Funk"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL_Q15fKxrBb5F3Rf2WO6cpHT-nLEE49AX&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Funk'");
           
      }else if(plays.getValue() == "Rap BR"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL_Q15fKxrBb6fqHivxHRODikCMZG_ovOp&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Rap BR'");
           
      }else if(plays.getValue() == "Kpop"){
            
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PLTDluH66q5mpm-Bsq3GlwjMOHITt2bwXE&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Kpop'");
           
      }else if(plays.getValue() == "Kizomba"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PLgmcWG8lo_M8VajilUG3OHN9vJCHmAVEj&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Kizomba'");
           
      }else if(plays.getValue() == "Rap Angolano"){
            engine.load("http://youtube-playlist-randomizer.valami.info/playlist3.php?pl[]=PL7mpXZbqDE8iEAzlg0wC2NDqo9y7x8HTs&&removedups=on");
            tela2.setVisible(false);
             opa.setText("Playlist 'Rap Angolano'");
           
      }
      
  }
  
   

           
     @Override
    public void initialize(URL url, ResourceBundle rb) {
        
       // Fills the combo with the genre names that Tocar_playlists checks one by one.
       engine = web.getEngine();
      
       ObservableList<String> options = 
    FXCollections.observableArrayList(
        "Pop",
        "Rap",
        "Indie",
        "Eletrônica",
        "Trap",
        "Rock",
        "MPB",
        "Funk",
        "Rap BR",
        "Kpop",
        "Kizomba",
        "Rap Angolano"
    );
    
            plays.setItems(options);
       
    
    }
    
}
