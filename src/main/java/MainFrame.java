/*
 * Builds a fixed-size Swing window for picking JPG or PNG images and writing them out as one
 * animated GIF. The add button decodes each chosen file with readImage, shows a thumbnail with its
 * own remove button, and stores the decoded image in imageMap keyed by that button. The start
 * button copies the map's images in insertion order and checks that at least two exist, that they
 * all share one size and that an output folder was chosen. It then hands the list to
 * startTransform on a new thread. startTransform turns each image into a row-by-column pixel array
 * with convertImageToArray and feeds the arrays to the GIF encoder. Each action logs a timestamped
 * line to the record area, and problems raise a small alert window.
 */
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.awt.Container;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The button listeners read and write the frame's fields on the Swing event thread, except
 * bufferedImages and outputPath, which the conversion thread also reads.
 */
public class MainFrame extends JFrame {
    private BufferedImage bgImage;
    private Container ct;
    private BackgroundPanel bgp;
    private JPanel jPanel;
    private JScrollPane jScrollPane,recordPane;
    private JScrollBar sBar;
    private JButton addJb,startJb,outPutJb,clearJb;
    private JTextArea outPutText,recordText,explaintText;
    private JLabel meLabel;
    /**
     * Holds the images for the conversion thread; an accepted start puts a fresh list here, so
     * later edits to imageMap do not change a conversion already running.
     */
    private ArrayList<BufferedImage> bufferedImages = new ArrayList<>();
    /**
     * Each remove button is the key for its image; JButton keeps Object identity, so adding the
     * same file twice gives two separate entries.
     */
    private Map<JButton,BufferedImage> imageMap=new LinkedHashMap<>();
    private int width = 0;
    private int height = 0;
    private boolean isSizeSame;//是否输入同样尺寸的图片
    private String name;
    /**
     * Stays null until a folder is approved in the output chooser, and start refuses to convert
     * while it is null.
     */
    private String outputPath;
    /**
     * Parent folder of the last image added, used to open the next chooser there.
     */
    private String lastDirec;
    /**
     * Formats the hour-minute-second stamp that ends every record line.
     */
    private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");


    public MainFrame(String title,BufferedImage image) {
        super(title);
        bgImage=image;
        // The frame is 512 by 512 and cannot be resized, and with the null layout every child is
        // placed by absolute bounds inside that area.
        setSize(512, 512);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);
        setLayout(null);
        //要显示的主要界面
        ct = this.getContentPane();
        addJb = new JButton("添加图片");
        startJb = new JButton("开始转换");
        addJb.setBounds(226, 320, 160, 40);
        startJb.setBounds(226, 380, 160, 40);
        // Disabled until the first image is added; nothing shown turns it off again, so the start
        // handler must still cope with an empty map.
        startJb.setEnabled(false);
        jPanel = new JPanel();
        jPanel.setSize(492,300);
        //创建滚动面板
        jScrollPane = new JScrollPane(jPanel);
        jScrollPane.setBounds(10, 10, 492, 300);
        jScrollPane.setWheelScrollingEnabled(true);
        explaintText = new JTextArea();
        explaintText.setEditable(false);
        explaintText.setSize(400,200);
        explaintText.append("说明：\n");
        explaintText.append("目前只支持透明度不为0的png图片,即有像素点透明度为0\n");
        explaintText.append("的图片参与转换时，转换就会失败。所以建议使用jpg图片\n");
        explaintText.append("请勿将本程序\n");
        explaintText.append("用于商业用途！\n");
        jPanel.add(explaintText);
        addJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The help text leaves the thumbnail panel as soon as the chooser opens, even if
                // the user then cancels.
                jPanel.remove(explaintText);
                jPanel.updateUI();
                JFileChooser jfc = new JFileChooser();
                // Folders can be chosen too, but a folder only prints its path and adds nothing.
                jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                FileFilter filter = new FileNameExtensionFilter("Jpg&Png", "jpg", "jpeg","png");
                jfc.setFileFilter(filter);
                if (lastDirec!=null){
                    jfc.setCurrentDirectory(new File(lastDirec));
                }
                jfc.showDialog(new JLabel(), "选择图片");
                File file = jfc.getSelectedFile();
                if (file != null) {
                        if (file.isDirectory()) {
                            System.out.println("文件夹:" + file.getAbsolutePath());
                            System.out.println(imageMap.size());
                    } else if (file.isFile()){
                        lastDirec = file.getParent();
                        // readImage returns null when the file cannot be read; such a file is
                        // refused and not stored in the map.
                        final BufferedImage image = readImage(file.getAbsolutePath());
                        if (image == null) {
                            String date = df.format(new Date());
                            recordText.append("无法读取图片:" + file.getName()+"-"+date+"\n");
                            alertJFrame("无法读取该图片");
                            return;
                        }
                        System.out.println("文件:" + file.getAbsolutePath());
                        final JPanel panel=new JPanel();
                        ImageIcon img = new ImageIcon(file.getAbsolutePath());
                        JLabel jLabel = new JLabel(img);
                        panel.add(jLabel);
                        JButton removeBtn = new JButton(file.getName()+"->移除");
                        // The decoded image is stored rather than the file path, so the GIF is
                        // built from what was read at this moment.
                        imageMap.put(removeBtn,image);
                        removeBtn.setSize(20,20);
                        removeBtn.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Removing by the button key drops exactly this thumbnail's image,
                                // even when another entry came from the same file.
                                imageMap.remove(removeBtn);
                                String date = df.format(new Date());
                                recordText.append("移除图片:" + file.getName()+"-"+date+"\n");
                                System.out.println(imageMap.size());
                                jPanel.remove(panel);
                                jPanel.updateUI();
                            }
                        });
                        panel.add(removeBtn);
                        jPanel.add(panel);
                        // Scrolls the thumbnail strip to its right end, where the panel's default
                        // flow layout places the new thumbnail.
                        sBar = jScrollPane.getHorizontalScrollBar();//获取水平滚动条
                        int maxValue = sBar.getMaximum();//获取滚动条最大值
                        sBar.setValue(maxValue);
                        startJb.setEnabled(true);
                        String date = df.format(new Date());
                        recordText.append("添加图片:" + file.getName()+"-"+date+"\n");
                        // revalidate makes the scroll pane recompute the panel's preferred size so
                        // the new thumbnail gets room.
                        jPanel.revalidate();

                    }
                    System.out.println(jfc.getSelectedFile().getName());
                }else {
                    System.out.println(imageMap.size());
                }
            }
        });

        startJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Images are collected from the map's entry set; the LinkedHashMap keeps the
                // order in which they were added, so the GIF frames follow it.
                final ArrayList<BufferedImage> images =new ArrayList<>();
                Set<Map.Entry<JButton,BufferedImage>> set = imageMap.entrySet();
                Iterator<Map.Entry<JButton,BufferedImage>> iter = set.iterator();
                while(iter.hasNext()){
                    Map.Entry<JButton,BufferedImage> entry = iter.next();
                    BufferedImage value = entry.getValue();
                    images.add(value);
                }
                // Reset on every click so a result from an earlier failed check does not carry
                // over.
                isSizeSame =true;
                // Each image is compared only with the next one; since equal size is transitive,
                // one mismatched pair is enough to fail. Example: 100x80, 100x80, 120x80 fails at
                // the pair starting at index 1. With zero or one image the inner test never runs
                // and the flag stays true.
                for(int i=0;i<images.size();i++){
                    if (i<images.size()-1){
                        if(images.get(i).getWidth()==images.get(i+1).getWidth()&&images.get(i).getHeight()==images.get(i+1).getHeight()){
                            System.out.println("width1="+images.get(i).getWidth());
                            System.out.println("height1="+images.get(i).getHeight());
                        }else {
                            isSizeSame =false;
                            System.out.println("width2="+images.get(i).getWidth());
                            System.out.println("height2="+images.get(i).getHeight());
                        }
                    }
                }
                // Checks run in order: exactly one image, then matching sizes, then a set output
                // folder; zero images falls through to the last branch.
                if (images.size()==1){
                    String date = df.format(new Date());
                    recordText.append("只选择了一张图片-" + date+"\n");
                    alertJFrame("请多选几张图片");
                }else if (images.size()>0){
                    if (isSizeSame){
                        if (outputPath!=null){
                            // Stored in the field before the thread starts, and startTransform
                            // reads it from there.
                            bufferedImages =images;
                        // Encoding runs off the Swing event thread so the window keeps responding
                        // while a long GIF is written.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startTransform();
                            }
                        }).start();
                        }else {
                            String date = df.format(new Date());
                            recordText.append("未设置输出目录-" + date+"\n");
                            alertJFrame("请设置gif保存目录");
                        }
                    }else {
                        String date = df.format(new Date());
                        recordText.append("图片尺寸不相等-" + date+"\n");
                        alertJFrame("请添加同样尺寸的图片");
                    }
                }else if(images.size()==0){
                    String date = df.format(new Date());
                    recordText.append("未添加图片-" + date+"\n");
                    alertJFrame("请添加图片");
                }
            }
        });
        outPutJb = new JButton("输出目录");
        outPutJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Takes the chosen folder as the output folder; a cancelled dialog changes nothing.
                if (jfc.showDialog(new JLabel(), "选择输出文件夹") == JFileChooser.APPROVE_OPTION) {
                    File file = jfc.getSelectedFile();
                    outputPath =file.getAbsolutePath();
                    outPutText.setText("输出目录:"+outputPath);
                    String date = df.format(new Date());
                    recordText.append("设置输出目录:"+outputPath+"-"+date+"\n");
                }
            }
        });
        outPutJb.setBounds(10,430,80,20);
        outPutText = new JTextArea();

        outPutText.setBounds(100,430,402,20);
        recordText = new JTextArea(20,50);
        recordText.setEditable(false);
        recordText.setSize(130,80);
        recordPane = new JScrollPane(recordText);
        recordPane.setBounds(10,320,200,100);
        clearJb = new JButton("清除已选图片");
        clearJb.setBounds(402,320,100,20);
        clearJb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Empties the map and removes every thumbnail panel, including the help text if it
                // was still shown; the start button stays enabled.
                imageMap.clear();
                String date = df.format(new Date());
                recordText.append("移除所有图片:-" + date+"\n");
                System.out.println(imageMap.size());
                jPanel.removeAll();
                jPanel.updateUI();
            }
        });
        meLabel = new JLabel("<html>关于作者：<a href='http://author.example'>http://author.example</a></html>");
        meLabel.setBounds(320,460,202,40);
        meLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The link opens in the default browser only where the platform supports the
                // Desktop browse action; an IOException from the launch is caught and ignored.
                if (Desktop.isDesktopSupported()) {
                    try {
                        URI uri = URI.create("http://author.example");
                        Desktop dp = Desktop.getDesktop();
                        if (dp.isSupported(Desktop.Action.BROWSE)) {
                            dp.browse(uri);
                        }
                    } catch (java.io.IOException e1) {

                    }
                }
            }
        });
        ct.add(meLabel);
        ct.add(clearJb);
        ct.add(recordPane);
        ct.add(outPutJb);
        ct.add(outPutText);
        ct.add(jScrollPane);
        ct.add(addJb);
        ct.add(startJb);
        // Added last, the background panel sits at the back of the content pane's stacking order,
        // so the controls added before it are painted over it.
        bgp = new BackgroundPanel(bgImage);
        bgp.setBounds(0, 0, 512, 512);
        ct.add(bgp);
        // Centers the frame on the screen before showing it.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void startTransform() {
        // The file name is the current time in milliseconds plus .gif, so each run writes a new
        // file unless two runs start within the same millisecond.
        String name=System.currentTimeMillis()+".gif";
        ArrayList<int[][]> rgbList=new ArrayList<>();
        // Every image is converted to a pixel array before the output file is created.
        for(BufferedImage image:bufferedImages){
            rgbList.add(convertImageToArray(image));
        }
        OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputPath+"/"+name);
                final ImageOptions options = new ImageOptions();
                // The canvas takes the first image's width and height; the start check has already
                // made sure the other images match.
                final GifEncoder encoder = new GifEncoder(outputStream, bufferedImages.get(0).getWidth(), bufferedImages.get(0).getHeight(), 0);
                for (int[][] rgbArray : rgbList) {
                    // Frames are added in list order, all sharing one default options object.
                    encoder.addImage(rgbArray, options);
                }
                // finishEncoding completes the GIF data; the stream itself is closed in the
                // finally block below on success or failure.
                encoder.finishEncoding();
                String date = df.format(new Date());
                recordText.append("完成转换：" + outputPath+"/"+name+" "+date+"\n");
                alertJFrame("完成转换");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String date = df.format(new Date());
                recordText.append("转换失败:" + e.getMessage()+"-"+date+"\n");
                alertJFrame("转换失败");
            } catch (IOException e) {
                e.printStackTrace();
                String date = df.format(new Date());
                recordText.append("转换失败:" + e.getMessage()+"-"+date+"\n");
                alertJFrame("转换失败");
            }finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }
    public static void main(String[] args) throws IOException {
        // The logo is loaded from the class path next to this class, and an IOException from
        // reading it leaves main through its throws clause.
        new MainFrame("图片转GIF", ImageIO.read(MainFrame.class.getResourceAsStream("gif_logo.png")));
    }
    /**
     * Draws one image stretched to fill the whole panel, used as the window's backdrop.
     */
    class BackgroundPanel extends JPanel {

        Image im;

        public BackgroundPanel(Image im) {
            this.im = im;
            this.setOpaque(true);
        }

        public void paintComponent(Graphics g) {
            super.paintComponents(g);
            // The image is scaled to the panel's current width and height, which for bgp is the
            // full 512 by 512.
            g.drawImage(im, 0, 0, getWidth(), getHeight(), this);
        }
    }
    /**
     * Returns null both when ImageIO has no reader for the file and when reading throws, after
     * printing the stack trace; callers must check for null.
     */
    public static BufferedImage readImage(String imageFile) {
        File file = new File(imageFile);
        BufferedImage bf = null;
        try {
            bf = ImageIO.read(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bf;
    }

    /**
     * Copies the image's pixels into a height-by-width array of packed ARGB ints, indexed row
     * first.
     */
    public static int[][] convertImageToArray(BufferedImage bf) {
        int width = bf.getWidth();
        int height = bf.getHeight();
        int[] data = new int[width * height];
        // 读取每个像素点的rgb
        bf.getRGB(0, 0, width, height, data, 0, width);
        // 赋值到一个二维数组
        int[][] rgbArray = new int[height][width];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                // The pixel at row i, column j sits at i*width+j; for a 3-wide, 2-high image, row
                // 1 column 2 is data[5].
                rgbArray[i][j] = data[i * width + j];
            }
        }
        return rgbArray;
    }
    /**
     * Opens a separate small window with the message and an OK button; it does not block, so the
     * caller carries on at once.
     */
    private void alertJFrame(String text){
        final JFrame jFrame=new JFrame("提示！");
        // The position given here is replaced by the centering call below; only the 200 by 150
        // size lasts.
        jFrame.setBounds(400,300,200,150);
        jFrame.setLayout(null);
        // Closing it with the window control disposes only this dialog, as the OK button does.
        jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel jPanel = new JPanel();
        // With the null layout the label panel fills the top 50 pixels and the button panel sits
        // below it at y 60.
        jPanel.setBounds(0,0,200,50);
        JPanel jPanel2 = new JPanel();
        jPanel2.setBounds(0,60,200,30);
        jPanel.add(new JLabel(text));
        JButton jButton = new JButton("确定");
        jButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jFrame.dispose();
            }
        });
        jPanel2.add(jButton);
        jFrame.getContentPane().add(jPanel);
        jFrame.getContentPane().add(jPanel2);
        jFrame.setLocationRelativeTo(null);
        jFrame.setVisible(true);
    }
}
