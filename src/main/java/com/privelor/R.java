package com.privelor;

public final class R {

  private R() {}

  public static final class bool {
    private bool() {}

    public static int aura_light_bars = 2131034114;
  }

  public static final class color {
    private color() {}

    public static int accent = 2131099673;

    public static int accent_rose = 2131099676;

    public static int background = 2131099679;

    public static int chat_bubble_me = 2131099698;

    public static int chat_bubble_other = 2131099699;

    public static int chat_text_me = 2131099700;

    public static int chat_text_other = 2131099701;

    public static int cta = 2131099713;

    public static int divider = 2131099756;

    public static int elevated = 2131099757;

    public static int error = 2131099758;

    public static int glass_border = 2131099771;

    public static int ic_launcher_background = 2131099774;

    public static int live = 2131099775;

    public static int nav_item = 2131100430;

    public static int on_accent = 2131100434;

    public static int on_cta = 2131100435;

    public static int on_primary = 2131100436;

    public static int on_primary_container = 2131100437;

    public static int on_secondary = 2131100438;

    public static int on_secondary_container = 2131100439;

    public static int on_surface = 2131100440;

    public static int on_surface_variant = 2131100441;

    public static int overlay = 2131100442;

    public static int primary = 2131100443;

    public static int primary_container = 2131100444;

    public static int primary_light = 2131100447;

    public static int primary_variant = 2131100454;

    public static int ripple = 2131100455;

    public static int secondary = 2131100458;

    public static int secondary_container = 2131100459;

    public static int secondary_variant = 2131100464;

    public static int story_a = 2131100465;

    public static int story_b = 2131100466;

    public static int story_c = 2131100467;

    public static int story_seen = 2131100468;

    public static int success = 2131100469;

    public static int surface = 2131100470;

    public static int surface_variant = 2131100471;

    public static int tertiary = 2131100478;

    public static int text_secondary = 2131100479;

    public static int transparent_black = 2131100482;
  }

  public static final class dimen {
    private dimen() {}

    public static int avatar_profile = 2131165266;

    public static int avatar_row = 2131165267;

    public static int avatar_story = 2131165268;

    public static int grid_gap = 2131165369;

    public static int nav_height = 2131166003;

    public static int radius_bubble = 2131166019;

    public static int row_inbox = 2131166020;

    public static int space_12 = 2131166021;

    public static int space_16 = 2131166022;

    public static int space_24 = 2131166023;

    public static int space_4 = 2131166024;

    public static int space_8 = 2131166025;

    public static int touch = 2131166034;

    public static int type_body = 2131166035;

    public static int type_caption = 2131166036;

    public static int type_display = 2131166037;

    public static int type_micro = 2131166038;

    public static int type_title = 2131166039;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_btn_primary = 2131230843;

    public static int bg_call = 2131230844;

    public static int bg_call_radial = 2131230845;

    public static int bg_call_vignette = 2131230846;

    public static int bg_camera_focus_reticle = 2131230847;

    public static int bg_capture_dot = 2131230848;

    public static int bg_capture_rec = 2131230849;

    public static int bg_capture_ring = 2131230850;

    public static int bg_circle_glass = 2131230851;

    public static int bg_circle_green = 2131230852;

    public static int bg_circle_placeholder = 2131230853;

    public static int bg_circle_red = 2131230854;

    public static int bg_circle_translucent = 2131230855;

    public static int bg_comment_input_translucent = 2131230856;

    public static int bg_comments_translucent = 2131230857;

    public static int bg_composer = 2131230858;

    public static int bg_cta_chip = 2131230859;

    public static int bg_follow_plus = 2131230860;

    public static int bg_glass_input = 2131230861;

    public static int bg_live_badge = 2131230862;

    public static int bg_login_gradient = 2131230863;

    public static int bg_mode_on = 2131230864;

    public static int bg_pause_circle = 2131230865;

    public static int bg_pill_glass = 2131230866;

    public static int bg_pill_placeholder = 2131230867;

    public static int bg_row_press = 2131230868;

    public static int bg_search_pill = 2131230869;

    public static int bg_splash_halo = 2131230870;

    public static int bg_splash_line = 2131230871;

    public static int bg_splash_radial = 2131230872;

    public static int bg_story_ring = 2131230873;

    public static int bg_story_ring_add = 2131230874;

    public static int bg_story_ring_seen = 2131230875;

    public static int bg_tab_indicator = 2131230876;

    public static int bg_unread = 2131230877;

    public static int circle_indicator = 2131230886;

    public static int circle_primary = 2131230887;

    public static int gradient_bottom = 2131230993;

    public static int ic_arrow_forward = 2131230995;

    public static int ic_arrow_up = 2131230996;

    public static int ic_back = 2131230997;

    public static int ic_bookmark = 2131230998;

    public static int ic_bookmark_filled = 2131230999;

    public static int ic_call = 2131231000;

    public static int ic_call_end = 2131231007;

    public static int ic_camera = 2131231008;

    public static int ic_close = 2131231011;

    public static int ic_comment = 2131231012;

    public static int ic_create = 2131231013;

    public static int ic_dm = 2131231014;

    public static int ic_document = 2131231015;

    public static int ic_draw = 2131231016;

    public static int ic_flash = 2131231017;

    public static int ic_flip = 2131231018;

    public static int ic_gallery = 2131231019;

    public static int ic_grid = 2131231020;

    public static int ic_heart_filled = 2131231021;

    public static int ic_heart_outline = 2131231022;

    public static int ic_home = 2131231023;

    public static int ic_launcher_aura = 2131231025;

    public static int ic_launcher_background = 2131231026;

    public static int ic_launcher_foreground = 2131231027;

    public static int ic_like_burst = 2131231028;

    public static int ic_mark_aura = 2131231032;

    public static int ic_mic = 2131231033;

    public static int ic_mixer = 2131231034;

    public static int ic_more = 2131231035;

    public static int ic_music_disc = 2131231040;

    public static int ic_notifications = 2131231041;

    public static int ic_pause = 2131231042;

    public static int ic_person_add = 2131231043;

    public static int ic_pip = 2131231044;

    public static int ic_play = 2131231045;

    public static int ic_plus = 2131231046;

    public static int ic_profile = 2131231047;

    public static int ic_reels = 2131231048;

    public static int ic_search = 2131231049;

    public static int ic_send = 2131231051;

    public static int ic_settings = 2131231052;

    public static int ic_share = 2131231053;

    public static int ic_speaker = 2131231054;

    public static int ic_split_grid = 2131231055;

    public static int ic_split_horizontal = 2131231056;

    public static int ic_split_vertical = 2131231057;

    public static int ic_stat_aura = 2131231058;

    public static int ic_swap = 2131231059;

    public static int ic_text = 2131231060;

    public static int ic_videocam = 2131231061;

    public static int ic_volume_off = 2131231062;

    public static int ic_volume_up = 2131231063;

    public static int mask_crown_halo = 2131231076;

    public static int mask_cyber_glasses = 2131231077;

    public static int mask_dog_ears = 2131231078;

    public static int mask_film = 2131231079;

    public static int mask_heart = 2131231080;

    public static int mask_heart_crown = 2131231081;

    public static int mask_neon = 2131231082;

    public static int mask_vhs_camcorder = 2131231083;

    public static int mask_vignette = 2131231084;

    public static int progress_reel = 2131231146;

    public static int progress_story = 2131231147;
  }

  public static final class id {
    private id() {}

    public static int action_admin = 2131361844;

    public static int action_call = 2131361852;

    public static int action_clear = 2131361853;

    public static int action_explore = 2131361857;

    public static int action_highlights = 2131361858;

    public static int action_inbox = 2131361860;

    public static int action_logout = 2131361861;

    public static int action_saved = 2131361867;

    public static int action_search = 2131361868;

    public static int action_settings = 2131361869;

    public static int appBar = 2131361885;

    public static int app_name = 2131361886;

    public static int arOverlay = 2131361887;

    public static int audioHero = 2131361891;

    public static int badgeLivePill = 2131361897;

    public static int bannerGroupCall = 2131361898;

    public static int bottomContainer = 2131361906;

    public static int bottomEdit = 2131361907;

    public static int bottomLive = 2131361908;

    public static int bottomNav = 2131361909;

    public static int bottomProgressBar = 2131361910;

    public static int btnAccept = 2131361916;

    public static int btnAddParticipant = 2131361917;

    public static int btnAdmin = 2131361918;

    public static int btnAdminDeletePost = 2131361919;

    public static int btnAdminDeleteReel = 2131361920;

    public static int btnAdminEditPost = 2131361921;

    public static int btnArchives = 2131361922;

    public static int btnAttachDoc = 2131361923;

    public static int btnAudioMixer = 2131361924;

    public static int btnBlocked = 2131361925;

    public static int btnBookmarks = 2131361926;

    public static int btnCall = 2131361927;

    public static int btnCam = 2131361928;

    public static int btnCapture = 2131361929;

    public static int btnCardSwap = 2131361930;

    public static int btnChat = 2131361931;

    public static int btnClearDraw = 2131361932;

    public static int btnClose = 2131361933;

    public static int btnCode = 2131361934;

    public static int btnCreate = 2131361935;

    public static int btnCreateReel = 2131361936;

    public static int btnCrop16x9 = 2131361937;

    public static int btnCrop1x1 = 2131361938;

    public static int btnCrop4x5 = 2131361939;

    public static int btnCrop9x16 = 2131361940;

    public static int btnCropFree = 2131361941;

    public static int btnDark = 2131361942;

    public static int btnDelete = 2131361943;

    public static int btnDeleteSegment = 2131361944;

    public static int btnDiscard = 2131361945;

    public static int btnDownloadDoc = 2131361946;

    public static int btnDraw = 2131361947;

    public static int btnDrawClear = 2131361948;

    public static int btnDrawEraser = 2131361949;

    public static int btnDrawRedo = 2131361950;

    public static int btnDrawUndo = 2131361951;

    public static int btnDuetSplitMode = 2131361952;

    public static int btnEdit = 2131361953;

    public static int btnEnd = 2131361954;

    public static int btnEphemeral = 2131361955;

    public static int btnExplore = 2131361956;

    public static int btnFeed = 2131361957;

    public static int btnFlash = 2131361958;

    public static int btnFlip = 2131361959;

    public static int btnFlipBottom = 2131361960;

    public static int btnFollow = 2131361961;

    public static int btnForceLocal = 2131361962;

    public static int btnForcePublic = 2131361963;

    public static int btnFx = 2131361964;

    public static int btnGallery = 2131361965;

    public static int btnHighlights = 2131361966;

    public static int btnHistory = 2131361967;

    public static int btnInviteParticipant = 2131361968;

    public static int btnJoinGroupCall = 2131361969;

    public static int btnLaunchCrop = 2131361970;

    public static int btnLiked = 2131361971;

    public static int btnLive = 2131361972;

    public static int btnLiveClose = 2131361973;

    public static int btnLiveFlip = 2131361974;

    public static int btnLiveLike = 2131361975;

    public static int btnLiveStart = 2131361976;

    public static int btnLogin = 2131361977;

    public static int btnLogout = 2131361978;

    public static int btnMeetings = 2131361979;

    public static int btnMessage = 2131361980;

    public static int btnMessages = 2131361981;

    public static int btnMissed = 2131361982;

    public static int btnMore = 2131361983;

    public static int btnMusic = 2131361984;

    public static int btnMute = 2131361985;

    public static int btnNewChat = 2131361986;

    public static int btnNext = 2131361987;

    public static int btnPassword = 2131361988;

    public static int btnPickAvatar = 2131361989;

    public static int btnPickImage = 2131361990;

    public static int btnPickVideo = 2131361991;

    public static int btnPingTest = 2131361992;

    public static int btnPip = 2131361993;

    public static int btnPlayVoice = 2131361994;

    public static int btnPrev = 2131361995;

    public static int btnPreviewCover = 2131361996;

    public static int btnPreviewEdit = 2131361997;

    public static int btnPreviewMixer = 2131361998;

    public static int btnPreviewSplitMode = 2131361999;

    public static int btnPreviewTrim = 2131362000;

    public static int btnPrimary = 2131362001;

    public static int btnPrivacy = 2131362002;

    public static int btnPublish = 2131362003;

    public static int btnQuickAdmin = 2131362004;

    public static int btnQuickDemo = 2131362005;

    public static int btnQuickMsg1 = 2131362006;

    public static int btnQuickMsg2 = 2131362007;

    public static int btnQuickMsg3 = 2131362008;

    public static int btnQuickMsg4 = 2131362009;

    public static int btnReel = 2131362010;

    public static int btnReelBookmark = 2131362011;

    public static int btnReelComment = 2131362012;

    public static int btnReelDuet = 2131362013;

    public static int btnReelFollow = 2131362014;

    public static int btnReelLike = 2131362015;

    public static int btnReelMore = 2131362016;

    public static int btnReelMute = 2131362017;

    public static int btnReelShare = 2131362018;

    public static int btnRegister = 2131362019;

    public static int btnReject = 2131362020;

    public static int btnRemoveMedia = 2131362021;

    public static int btnReset = 2131362022;

    public static int btnResetAdjust = 2131362023;

    public static int btnRetry = 2131362024;

    public static int btnSave = 2131362025;

    public static int btnSearch = 2131362026;

    public static int btnSend = 2131362027;

    public static int btnSendCustomReject = 2131362028;

    public static int btnSendInCallMessage = 2131362029;

    public static int btnSendLiveComment = 2131362030;

    public static int btnSendReply = 2131362031;

    public static int btnSendVoice = 2131362032;

    public static int btnSettings = 2131362033;

    public static int btnShare = 2131362034;

    public static int btnSpeaker = 2131362035;

    public static int btnSso = 2131362036;

    public static int btnStickers = 2131362037;

    public static int btnStory = 2131362038;

    public static int btnStoryLike = 2131362039;

    public static int btnStudio = 2131362040;

    public static int btnSwap = 2131362041;

    public static int btnTabPosts = 2131362042;

    public static int btnTabReels = 2131362043;

    public static int btnTerms = 2131362044;

    public static int btnTestIce = 2131362045;

    public static int btnText = 2131362046;

    public static int btnTopMixer = 2131362047;

    public static int btnTrim = 2131362048;

    public static int btnUndoDraw = 2131362049;

    public static int btnVideo = 2131362050;

    public static int btnVoice = 2131362051;

    public static int call_root = 2131362055;

    public static int caption = 2131362058;

    public static int captureRing = 2131362059;

    public static int captured = 2131362060;

    public static int cardMessage = 2131362061;

    public static int cardProduct = 2131362062;

    public static int chipRow = 2131362074;

    public static int controlsBar = 2131362092;

    public static int dragHandle = 2131362129;

    public static int draw = 2131362134;

    public static int drawPaletteRow = 2131362135;

    public static int drawView = 2131362136;

    public static int duetContainer = 2131362138;

    public static int duetDivider = 2131362139;

    public static int duetDividerH = 2131362140;

    public static int duetGridBottomLeftFrame = 2131362141;

    public static int duetGridDividerH = 2131362142;

    public static int duetOriginalContainer = 2131362143;

    public static int duetOriginalContainer2 = 2131362144;

    public static int duetOriginalFrame = 2131362145;

    public static int duetOriginalFrame2 = 2131362146;

    public static int duetOriginalPlayer = 2131362147;

    public static int duetOriginalPlayer2 = 2131362148;

    public static int duetPreviewDivider = 2131362149;

    public static int duetPreviewDivider2 = 2131362150;

    public static int duetRow1 = 2131362151;

    public static int duetRow2 = 2131362152;

    public static int duetUserFrame = 2131362153;

    public static int duetUserFrame2 = 2131362154;

    public static int duetUserPlayer = 2131362155;

    public static int duetUserPlayer2 = 2131362156;

    public static int editTools = 2131362162;

    public static int emojiScroll = 2131362167;

    public static int empty = 2131362168;

    public static int etBio = 2131362176;

    public static int etCaption = 2131362177;

    public static int etCode = 2131362178;

    public static int etComment = 2131362179;

    public static int etCustomRejectMessage = 2131362180;

    public static int etEmail = 2131362181;

    public static int etInCallMessage = 2131362182;

    public static int etLiveComment = 2131362183;

    public static int etMessage = 2131362184;

    public static int etPassword = 2131362185;

    public static int etReply = 2131362186;

    public static int etSearch = 2131362187;

    public static int etSearchParticipant = 2131362188;

    public static int etUsername = 2131362189;

    public static int feedTabs = 2131362243;

    public static int filterOverlay = 2131362251;

    public static int flReactionsAnim = 2131362261;

    public static int focusRing = 2131362264;

    public static int fragmentContainer = 2131362266;

    public static int fxRow = 2131362270;

    public static int fxStrip = 2131362271;

    public static int glPreview = 2131362274;

    public static int halo = 2131362282;

    public static int headerDivider = 2131362284;

    public static int headerLayout = 2131362285;

    public static int heartAnimContainer = 2131362287;

    public static int heartsContainer = 2131362288;

    public static int inboxHost = 2131362308;

    public static int inboxTabs = 2131362309;

    public static int inputBar = 2131362313;

    public static int inputLayout = 2131362314;

    public static int ivAddBadge = 2131362320;

    public static int ivAuthorAvatar = 2131362321;

    public static int ivAvatar = 2131362322;

    public static int ivBookmark = 2131362323;

    public static int ivChatAvatar = 2131362324;

    public static int ivCover = 2131362325;

    public static int ivDocIcon = 2131362326;

    public static int ivGroupCallIcon = 2131362327;

    public static int ivLike = 2131362328;

    public static int ivLikeBurst = 2131362329;

    public static int ivMedia = 2131362330;

    public static int ivMusicDisc = 2131362331;

    public static int ivNotifAvatar = 2131362332;

    public static int ivParticipantAvatar = 2131362333;

    public static int ivPauseIndicator = 2131362334;

    public static int ivPeer = 2131362335;

    public static int ivPhotoPreview = 2131362336;

    public static int ivPlay = 2131362337;

    public static int ivPostContent = 2131362338;

    public static int ivPreview = 2131362339;

    public static int ivProfileAvatar = 2131362340;

    public static int ivShareThumb = 2131362341;

    public static int ivStory = 2131362342;

    public static int ivStoryAvatar = 2131362343;

    public static int ivSwipeUpIcon = 2131362344;

    public static int ivThumb = 2131362345;

    public static int ivVideoBadge = 2131362346;

    public static int list = 2131362362;

    public static int liveHeader = 2131362365;

    public static int liveInputBar = 2131362366;

    public static int liveSocialOverlay = 2131362367;

    public static int llComment = 2131362368;

    public static int llEmpty = 2131362369;

    public static int llFollowers = 2131362370;

    public static int llFollowing = 2131362371;

    public static int llLike = 2131362372;

    public static int llLikes = 2131362373;

    public static int llPosts = 2131362374;

    public static int llProgressBars = 2131362375;

    public static int llQuickReactions = 2131362376;

    public static int llReply = 2131362377;

    public static int loader = 2131362378;

    public static int localCard = 2131362379;

    public static int localMuteIcon = 2131362380;

    public static int localVideo = 2131362381;

    public static int logo = 2131362382;

    public static int logo_container = 2131362383;

    public static int maskFilmBottom = 2131362387;

    public static int maskFilmTop = 2131362388;

    public static int maskFrame = 2131362389;

    public static int maskOverlay = 2131362390;

    public static int mediaFrame = 2131362415;

    public static int mediaPreviewContainer = 2131362416;

    public static int modeLive = 2131362424;

    public static int modePost = 2131362425;

    public static int modeReel = 2131362426;

    public static int modeRow = 2131362427;

    public static int modeStory = 2131362428;

    public static int msgContainer = 2131362436;

    public static int nav_chats = 2131362461;

    public static int nav_create = 2131362462;

    public static int nav_feed = 2131362463;

    public static int nav_profile = 2131362464;

    public static int nav_reels = 2131362465;

    public static int onlineDot = 2131362488;

    public static int panelAdjust = 2131362507;

    public static int panelCover = 2131362508;

    public static int panelCrop = 2131362509;

    public static int panelDraw = 2131362510;

    public static int panelFilter = 2131362511;

    public static int playerView = 2131362524;

    public static int preview = 2131362529;

    public static int previewImage = 2131362530;

    public static int previewPlay = 2131362531;

    public static int previewPlayer = 2131362532;

    public static int previewVoice = 2131362533;

    public static int previewVoiceLabel = 2131362534;

    public static int progressOverlay = 2131362535;

    public static int progressRender = 2131362536;

    public static int publishProgressBar = 2131362539;

    public static int pulseRing = 2131362540;

    public static int qualityDot = 2131362541;

    public static int qualityIndicator = 2131362542;

    public static int reactClap = 2131362546;

    public static int reactFire = 2131362547;

    public static int reactHeart = 2131362548;

    public static int reactLaugh = 2131362549;

    public static int reactSad = 2131362550;

    public static int reactSurprise = 2131362551;

    public static int recordBar = 2131362552;

    public static int recordProgress = 2131362553;

    public static int reelLoadingProgress = 2131362555;

    public static int reelsPager = 2131362556;

    public static int remoteVideo = 2131362557;

    public static int rowDocument = 2131362569;

    public static int rowVoice = 2131362570;

    public static int rvChats = 2131362572;

    public static int rvComments = 2131362573;

    public static int rvGrid = 2131362574;

    public static int rvHighlights = 2131362575;

    public static int rvHistory = 2131362576;

    public static int rvInCallMessages = 2131362577;

    public static int rvLiveComments = 2131362578;

    public static int rvMessages = 2131362579;

    public static int rvNotifs = 2131362580;

    public static int rvParticipantsList = 2131362581;

    public static int rvPosts = 2131362582;

    public static int rvResults = 2131362583;

    public static int rvStories = 2131362584;

    public static int rvUsers = 2131362585;

    public static int seekBrightness = 2131362607;

    public static int seekContrast = 2131362608;

    public static int seekCoverFrame = 2131362609;

    public static int seekSaturation = 2131362610;

    public static int seekSharpness = 2131362611;

    public static int seekVoice = 2131362612;

    public static int seekWarmth = 2131362613;

    public static int segmentProgressLayout = 2131362614;

    public static int shareCard = 2131362618;

    public static int shimmerFeed = 2131362621;

    public static int singleMediaContainer = 2131362627;

    public static int speedBar = 2131362639;

    public static int splash_root = 2131362641;

    public static int stickerContainer = 2131362662;

    public static int storyRing = 2131362664;

    public static int swipeRefresh = 2131362670;

    public static int swipeUpHandle = 2131362671;

    public static int switchDebugOverlay = 2131362672;

    public static int tabAdjust = 2131362673;

    public static int tabCover = 2131362674;

    public static int tabCrop = 2131362675;

    public static int tabDraw = 2131362676;

    public static int tabFilter = 2131362677;

    public static int tabRow = 2131362679;

    public static int tabs = 2131362680;

    public static int tagline = 2131362694;

    public static int toolbar = 2131362720;

    public static int toolbarChats = 2131362721;

    public static int topActionsBar = 2131362724;

    public static int topBar = 2131362725;

    public static int tvActiveHost = 2131362740;

    public static int tvAudioInfo = 2131362741;

    public static int tvAudioTitle = 2131362742;

    public static int tvAuthor = 2131362743;

    public static int tvAuthorName = 2131362744;

    public static int tvBio = 2131362745;

    public static int tvBody = 2131362746;

    public static int tvBrightness = 2131362747;

    public static int tvCallName = 2131362748;

    public static int tvCallState = 2131362749;

    public static int tvCallTimer = 2131362750;

    public static int tvCaption = 2131362751;

    public static int tvChatName = 2131362752;

    public static int tvChatPreview = 2131362753;

    public static int tvCommentText = 2131362754;

    public static int tvCommentUser = 2131362755;

    public static int tvComments = 2131362756;

    public static int tvContrast = 2131362757;

    public static int tvCount = 2131362758;

    public static int tvCountdown = 2131362759;

    public static int tvCoverTime = 2131362760;

    public static int tvDocName = 2131362761;

    public static int tvDocSize = 2131362762;

    public static int tvDuet = 2131362763;

    public static int tvDuetOriginalBadge = 2131362764;

    public static int tvDuetOriginalBadge2 = 2131362765;

    public static int tvDuetUserBadge = 2131362766;

    public static int tvDuetUserBadge2 = 2131362767;

    public static int tvEmoji100 = 2131362768;

    public static int tvEmojiClap = 2131362769;

    public static int tvEmojiFire = 2131362770;

    public static int tvEmojiHeart = 2131362771;

    public static int tvEmojiLaugh = 2131362772;

    public static int tvEmojiLove = 2131362773;

    public static int tvEmojiParty = 2131362774;

    public static int tvEmojiSparkle = 2131362775;

    public static int tvEmpty = 2131362776;

    public static int tvFailoverStats = 2131362777;

    public static int tvFollowerCount = 2131362778;

    public static int tvFollowingCount = 2131362779;

    public static int tvForgot = 2131362780;

    public static int tvGroupCallSubtitle = 2131362781;

    public static int tvGroupCallTitle = 2131362782;

    public static int tvHandoverStats = 2131362783;

    public static int tvHeaderTitle = 2131362784;

    public static int tvHint = 2131362785;

    public static int tvLikes = 2131362786;

    public static int tvLikesCount = 2131362787;

    public static int tvLiveDuration = 2131362788;

    public static int tvLiveViewers = 2131362789;

    public static int tvLogin = 2131362790;

    public static int tvMessaging = 2131362791;

    public static int tvMsgSender = 2131362792;

    public static int tvMsgText = 2131362793;

    public static int tvName = 2131362794;

    public static int tvNet = 2131362795;

    public static int tvNetBadge = 2131362796;

    public static int tvNetState = 2131362797;

    public static int tvNotifIcon = 2131362798;

    public static int tvParticipantName = 2131362799;

    public static int tvParticipantUsername = 2131362800;

    public static int tvPayload = 2131362801;

    public static int tvPingResult = 2131362802;

    public static int tvPostCount = 2131362803;

    public static int tvPreviewTitle = 2131362804;

    public static int tvProductName = 2131362805;

    public static int tvProductPrice = 2131362806;

    public static int tvProgressMsg = 2131362807;

    public static int tvQuality = 2131362808;

    public static int tvReactions = 2131362809;

    public static int tvRecentLogs = 2131362810;

    public static int tvRecordHint = 2131362811;

    public static int tvRecordTime = 2131362812;

    public static int tvReelBookmarks = 2131362813;

    public static int tvReelComments = 2131362814;

    public static int tvReelDuetLabel = 2131362815;

    public static int tvReelLikes = 2131362816;

    public static int tvRegister = 2131362817;

    public static int tvSaturation = 2131362818;

    public static int tvSelectedMusic = 2131362819;

    public static int tvServer = 2131362820;

    public static int tvShareCaption = 2131362821;

    public static int tvShareKind = 2131362822;

    public static int tvSharpness = 2131362823;

    public static int tvSiblings = 2131362824;

    public static int tvStats = 2131362825;

    public static int tvStatus = 2131362826;

    public static int tvStoryUsername = 2131362827;

    public static int tvSub = 2131362828;

    public static int tvSwipeUpText = 2131362829;

    public static int tvTag = 2131362830;

    public static int tvText = 2131362831;

    public static int tvTime = 2131362832;

    public static int tvTimerCountdown = 2131362833;

    public static int tvTitle = 2131362834;

    public static int tvType = 2131362835;

    public static int tvUnread = 2131362836;

    public static int tvUserEmail = 2131362837;

    public static int tvUsername = 2131362838;

    public static int tvVoiceDur = 2131362839;

    public static int tvVoiceSpeed = 2131362840;

    public static int tvWarmth = 2131362841;

    public static int tvWebRtcConfig = 2131362842;

    public static int tvWelcome = 2131362843;

    public static int tvZoomIndicator = 2131362844;

    public static int underline = 2131362849;

    public static int version = 2131362854;

    public static int vignette = 2131362864;

    public static int zoneNext = 2131362882;

    public static int zonePrev = 2131362883;
  }

  public static final class layout {
    private layout() {}

    public static int activity_admin = 2131558428;

    public static int activity_bookmarks = 2131558429;

    public static int activity_call = 2131558430;

    public static int activity_chat = 2131558431;

    public static int activity_comments = 2131558432;

    public static int activity_edit_profile = 2131558433;

    public static int activity_explore = 2131558434;

    public static int activity_feed = 2131558435;

    public static int activity_forgot = 2131558436;

    public static int activity_hashtag_feed = 2131558437;

    public static int activity_highlights = 2131558438;

    public static int activity_inbox = 2131558439;

    public static int activity_legal = 2131558440;

    public static int activity_login = 2131558441;

    public static int activity_main = 2131558442;

    public static int activity_media_preview = 2131558443;

    public static int activity_media_studio = 2131558444;

    public static int activity_meetings = 2131558445;

    public static int activity_missed = 2131558446;

    public static int activity_post_detail = 2131558447;

    public static int activity_profile = 2131558448;

    public static int activity_reel_player = 2131558449;

    public static int activity_register = 2131558450;

    public static int activity_settings = 2131558451;

    public static int activity_snap_camera = 2131558452;

    public static int activity_splash = 2131558453;

    public static int activity_story = 2131558454;

    public static int activity_users = 2131558455;

    public static int activity_watch_history = 2131558456;

    public static int dialog_add_participant = 2131558473;

    public static int dialog_call_quick_messages = 2131558474;

    public static int dialog_create_post = 2131558475;

    public static int dialog_in_call_messages = 2131558476;

    public static int dialog_media_preview = 2131558477;

    public static int fragment_chats = 2131558488;

    public static int fragment_feed = 2131558489;

    public static int fragment_notifications = 2131558490;

    public static int fragment_profile = 2131558491;

    public static int fragment_reels = 2131558492;

    public static int item_chat = 2131558495;

    public static int item_comment = 2131558496;

    public static int item_grid_post = 2131558497;

    public static int item_hashtag = 2131558498;

    public static int item_highlight = 2131558499;

    public static int item_in_call_message = 2131558500;

    public static int item_live_comment = 2131558501;

    public static int item_message = 2131558502;

    public static int item_notification = 2131558503;

    public static int item_participant_invite = 2131558504;

    public static int item_post = 2131558505;

    public static int item_post_shimmer = 2131558506;

    public static int item_reel = 2131558507;

    public static int item_story = 2131558508;

    public static int item_user = 2131558509;

    public static int item_watch = 2131558510;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131689472;

    public static int chat_toolbar = 2131689473;

    public static int feed_toolbar = 2131689474;

    public static int profile_overflow = 2131689475;

    public static int watch_history = 2131689477;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher_round = 2131755009;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886108;
  }

  public static final class style {
    private style() {}

    public static int Aura_Motion = 2131951627;

    public static int ShapeAppearance_Aura_Circle = 2131951990;

    public static int ShapeAppearance_Material3_Corner_Full = 2131952018;

    public static int TextAppearance_Aura = 2131952101;

    public static int TextAppearance_Aura_Body = 2131952102;

    public static int TextAppearance_Aura_Caption = 2131952103;

    public static int TextAppearance_Aura_Display = 2131952104;

    public static int TextAppearance_Aura_Micro = 2131952105;

    public static int TextAppearance_Aura_Nav = 2131952106;

    public static int TextAppearance_Aura_Tab = 2131952107;

    public static int TextAppearance_Aura_Title = 2131952108;

    public static int ThemeOverlay_Aura_Dialog = 2131952302;

    public static int Theme_Aura = 2131952208;

    public static int Theme_Aura_BottomSheetComments = 2131952209;

    public static int Widget_Aura_Button_Accent = 2131952481;

    public static int Widget_Aura_Button_OnDark = 2131952482;

    public static int Widget_Aura_Button_Primary = 2131952483;

    public static int Widget_Aura_Button_Text = 2131952484;

    public static int Widget_Aura_Button_Tonal = 2131952485;

    public static int Widget_Aura_Fab = 2131952486;

    public static int Widget_Aura_Fab_Icon = 2131952487;

    public static int Widget_Aura_Tab = 2131952488;

    public static int Widget_Aura_Toolbar = 2131952489;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2132082688;

    public static int network_security_config = 2132082689;
  }
}
