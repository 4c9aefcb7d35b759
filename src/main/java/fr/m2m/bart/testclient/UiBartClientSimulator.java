/*
 * Builds and shows a fixed-size Swing window for a test client. It has an address and port form
 * with connect and disconnect buttons at the top, a tree of test files on the left with refresh,
 * run and stop buttons, and a read-only console with log controls at the bottom. The constructor
 * resolves a root directory before laying out the frame, because the file tree is built from that
 * directory. Public getters create each widget lazily and return the same instance on every call,
 * so other code can fetch them to attach listeners and change their enabled state; no listeners
 * are attached here. The tree reads the disk on each query through an inner TreeModel that keeps
 * only directories and .bart files.
 */
package fr.m2m.bart.testclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileFilter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class UiBartClientSimulator extends JFrame {

	/**
	 * Assigned once in the constructor, before any panel exists; getFtTestFile builds the tree
	 * from it.
	 */
	private final String rootDirectory;

	private JTextField tfIPadress;
	private JTextField tfTCPport;
	private JButton jbConnect;
	private JButton jbDisconnect;
	private FileTree ftTestFile;
	private JButton jbRefresh;
	private JButton jbRunTest;
	private JButton jbStopAcquisition;

	private JTextArea jtaConsole;
	private JScrollPane jspConsole;
	private JButton jbClearConsole;
	private JCheckBox jcbDisplayLog;

	public UiBartClientSimulator() {
		this("");
	}

	/**
	 * The order matters: rootDirectory must be set before initAndShowFrame, because building the
	 * west panel creates the FileTree from it.
	 */
	public UiBartClientSimulator(String titleSuffix) {
		super("Bart Client Simulator " + titleSuffix);
		rootDirectory = getRootDirectory();
		initAndShowFrame();
	}

	/**
	 * A non-empty BART_SIMULATOR_HOME wins, and an empty value counts as unset. Otherwise a modal
	 * directory chooser opens, preselected under GEK_APP_HOME when that variable exists. If the
	 * dialog is cancelled or closed, the default directory reported by FileSystemView is used
	 * instead.
	 */
	private String getRootDirectory() {
		String bartSimulatorHomeEnv = System.getenv("BART_SIMULATOR_HOME");
		if ((bartSimulatorHomeEnv != null) && (!bartSimulatorHomeEnv.isEmpty())) {
			return bartSimulatorHomeEnv;
		}
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(false);
		if (System.getenv("GEK_APP_HOME") != null) {
			fileChooser.setSelectedFile(new File(System.getenv("GEK_APP_HOME"), "\\"));
		}
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile().getAbsolutePath();
		}
		return FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
	}

	/**
	 * Like every getter below, this builds its component on the first call and returns that same
	 * object afterwards, so the layout code and outside callers share one instance.
	 */
	public JTextField getTfIPadress() {
		if (this.tfIPadress == null) {
			this.tfIPadress = new JTextField(15);
			this.tfIPadress.setText("127.0.0.1");
		}
		return this.tfIPadress;
	}

	public JTextField getTfTCPport() {
		if (this.tfTCPport == null) {
			this.tfTCPport = new JTextField(8);
			this.tfTCPport.setText("40200");
		}
		return this.tfTCPport;
	}

	public JButton getJbConnect() {
		if (this.jbConnect == null) {
			this.jbConnect = new JButton("Connect");
			this.jbConnect.setEnabled(true);
		}
		return this.jbConnect;
	}

	/**
	 * Disconnect, Run and Stop Acq start disabled, while Connect and Refresh start enabled;
	 * nothing in this class changes these states later.
	 */
	public JButton getJbDisconnect() {
		if (this.jbDisconnect == null) {
			this.jbDisconnect = new JButton("Disconnect");
			this.jbDisconnect.setEnabled(false);
		}
		return this.jbDisconnect;
	}

	public FileTree getFtTestFile() {
		if (this.ftTestFile == null) {
			this.ftTestFile = new FileTree(rootDirectory);
		}
		return this.ftTestFile;
	}

	public JButton getJbRefresh() {
		if (this.jbRefresh == null) {
			this.jbRefresh = new JButton("Refresh");
			this.jbRefresh.setEnabled(true);
		}
		return this.jbRefresh;
	}

	public JButton getJbRunTest() {
		if (this.jbRunTest == null) {
			this.jbRunTest = new JButton("Run");
			this.jbRunTest.setEnabled(false);
		}
		return this.jbRunTest;
	}

	public JButton getJbStopAcquisition() {
		if (this.jbStopAcquisition == null) {
			this.jbStopAcquisition = new JButton("Stop Acq");
			this.jbStopAcquisition.setEnabled(false);
		}
		return this.jbStopAcquisition;
	}

	/**
	 * With the caret policy set to ALWAYS_UPDATE, appended text moves the caret even when it comes
	 * from outside the event thread, so the console scrolls to its newest line.
	 */
	public JTextArea getJtaConsole() {
		if (this.jtaConsole == null) {
			this.jtaConsole = new JTextArea();
			this.jtaConsole.setEditable(false);
			this.jtaConsole.setFont(new Font("Courier New", Font.BOLD, 13));
			((DefaultCaret) jtaConsole.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		}
		return this.jtaConsole;
	}

	private JScrollPane getJspConsole() {
		if (this.jspConsole == null) {
			this.jspConsole = new JScrollPane(this.getJtaConsole());
			this.jspConsole.setPreferredSize(new Dimension(650, 370));
			this.jspConsole.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		}
		return this.jspConsole;
	}

	public JButton getJbClearConsole() {
		if (this.jbClearConsole == null) {
			this.jbClearConsole = new JButton("Clear log");
		}
		return this.jbClearConsole;
	}

	public JCheckBox getJcbDisplayLog() {
		if (this.jcbDisplayLog == null) {
			this.jcbDisplayLog = new JCheckBox("Show log", true);
		}
		return this.jcbDisplayLog;
	}

	/**
	 * Only the north, west and south regions are filled, so the centre stays empty. The window is
	 * fixed at 800 by 900 pixels and cannot be resized.
	 */
	private void initAndShowFrame() {
		super.getContentPane().setLayout(new BorderLayout());

		super.getContentPane().add(getConnexionPanel(), BorderLayout.NORTH);
		super.getContentPane().add(getFileTreePanel(), BorderLayout.WEST);
		super.getContentPane().add(getConsolePanel(), BorderLayout.SOUTH);

		this.setSize(800, 900);
		this.setResizable(false);
		this.setVisible(true);
		// Closing the window ends the whole process, not just this frame.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	private JPanel getConnexionPanel() {
		JPanel connexionPanel = new JPanel();
		connexionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 10));
		JPanel ipAddressPanel = new JPanel();
		ipAddressPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		ipAddressPanel.add(new JLabel("@IP : "));
		ipAddressPanel.add(this.getTfIPadress());
		JPanel tcpPortPanel = new JPanel();
		tcpPortPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		tcpPortPanel.add(new JLabel("port : "));
		tcpPortPanel.add(this.getTfTCPport());
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(this.getJbConnect());
		buttonPanel.add(this.getJbDisconnect());
		connexionPanel.add(ipAddressPanel);
		connexionPanel.add(tcpPortPanel);
		connexionPanel.add(buttonPanel);
		return connexionPanel;
	}

	/**
	 * The file tree is added before the command buttons, so the left-aligned flow layout places
	 * the buttons to the tree's right.
	 */
	private JPanel getFileTreePanel() {
		JPanel fileTreePanel = new JPanel();
		fileTreePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 10));
		fileTreePanel.add(this.getFtTestFile());
		fileTreePanel.add(getButtonCommandPanel());
		return fileTreePanel;
	}

	private JPanel getButtonCommandPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout(0, 20));
		buttonPanel.add(this.getJbRefresh(), BorderLayout.NORTH);
		buttonPanel.add(this.getJbRunTest(), BorderLayout.CENTER);
		buttonPanel.add(this.getJbStopAcquisition(), BorderLayout.SOUTH);
		return buttonPanel;
	}

	private JPanel getConsolePanel() {
		JPanel consolePanel = new JPanel();
		consolePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		JPanel consoleTextAreaPanel = new JPanel();
		consoleTextAreaPanel.add(this.getJspConsole());
		consolePanel.add(consoleTextAreaPanel);
		consolePanel.add(this.getConsoleButtonPanel());
		return consolePanel;
	}

	private JPanel getConsoleButtonPanel() {
		JPanel consoleButtonPanel = new JPanel();
		consoleButtonPanel.setLayout(new BoxLayout(consoleButtonPanel, BoxLayout.Y_AXIS));
		consoleButtonPanel.add(this.getJcbDisplayLog());
		consoleButtonPanel.add(this.getJbClearConsole());
		return consoleButtonPanel;
	}

	/**
	 * A panel that holds a scroll pane over a JTree of the given directory. refresh rebuilds the
	 * model and the tree from disk and swaps the new tree into the same scroll pane.
	 */
	public class FileTree extends JPanel {

		private JTree fileTree;
		private FileSystemModel fileSystemModel;
		private final JTextArea fileDetailsTextArea = new JTextArea();
		private final String directory;

		private JScrollPane jsp;

		public FileTree(String directory) {
			this.directory = directory;
			fileDetailsTextArea.setEditable(false);
			create();
			display();
		}

		/**
		 * Each call replaces both the model and the JTree, so the selection and any expanded nodes
		 * are lost on refresh. Only one node can be selected at a time.
		 */
		private void create() {
			fileSystemModel = new FileSystemModel(new File(directory));
			fileTree = new JTree(fileSystemModel);
			fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			fileTree.setEditable(false);
		}

		private JScrollPane getJsp() {
			if (this.jsp == null) {
				this.jsp = new JScrollPane();
			}
			return this.jsp;
		}

		private void display() {
			this.getJsp().setViewportView(fileTree);
			this.getJsp().setPreferredSize(new Dimension(650, 370));
			// The same scroll pane instance is reused on every call, and adding a component that
			// is already in this container removes it first, so repeated refreshes still leave one
			// scroll pane at the front.
			this.add(jsp, 0);
		}

		public void refresh() {
			create();
			display();
		}

		/**
		 * Returns the selection only when it is a regular file. If nothing is selected, isLeaf
		 * receives null and returns false, so the result is null; selecting a directory also gives
		 * null.
		 */
		public File getSelectedFile() {
			File file = (File) fileTree.getLastSelectedPathComponent();
			if (!fileSystemModel.isLeaf(file)) {
				return null;
			}
			return file;
		}
	}

	/**
	 * Answers every query by listing the disk again, with no caching. The listener methods do
	 * nothing, so no change events are ever sent to the tree.
	 */
	class FileSystemModel implements TreeModel {

		private final File root;

		public FileSystemModel(File root) {
			this.root = root;
		}

		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object getChild(Object parent, int index) {
			// The directory is listed again on every call, and index selects from the filtered
			// array in whatever order listFiles returns. Null comes back when the directory cannot
			// be listed or when index is past the end.
			File directory = (File) parent;
			File[] children = directory.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName().toLowerCase();
					// only .bart files and directories, except the Windows system folder
					return fileName.endsWith(".bart") || (pathname.isDirectory() && !"System Volume Information".equalsIgnoreCase(fileName));
				}
			});
			if (children == null || index >= children.length) {
				return null;
			}
			// Wrapping the child in a TreeFile makes the tree show only its name rather than its
			// full path.
			return new TreeFile(directory, children[index].getName());
		}

		@Override
		public int getChildCount(Object parent) {
			// Uses the same filter as getChild, so the count matches the indexes getChild accepts.
			// Plain files and unlistable directories report zero children.
			File fileSystemEntity = (File) parent;

			if (fileSystemEntity.isDirectory()) {
				File[] children = fileSystemEntity.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						String fileName = pathname.getName().toLowerCase();
						return fileName.endsWith(".bart") || (pathname.isDirectory() && !"System Volume Information".equalsIgnoreCase(fileName));
					}
				});
				if (children != null) {
					return children.length;
				}
			}
			return 0;
		}

		@Override
		public boolean isLeaf(Object node) {
			File fileSystemEntity = (File) node;
			if (fileSystemEntity == null) {
				return false;
			}
			return fileSystemEntity.isFile();
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			File directory = (File) parent;
			File fileSystemEntity = (File) child;
			String[] children = directory.list();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (fileSystemEntity.getName().equals(children[i])) {
						return i;
					}
				}
			}
			return -1;
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
		}

		/**
		 * JTree's default renderer labels each node by calling toString, so this subclass shows
		 * just the file name. The root is a plain File, so its label is the full path given at
		 * construction.
		 */
		private class TreeFile extends File {

			public TreeFile(File parent, String child) {
				super(parent, child);
			}

			@Override
			public String toString() {
				return getName();
			}
		}
	}
}
