package host;

import com.fr.cache.Attachment;
import com.fr.cache.type.AttachmentScope;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.multipart.MultipartFile;
import com.fr.web.AttachmentHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the platform's attachment upload, which the plug-in's pages call before they hand
 * attachment ids to the plug-in (data center Excel upload, chat uploads, knowledge files). POST
 * /attach/upload with a multipart "file" part stores it through AttachmentHelper and answers its id.
 */
@RestController
public class HostAttachmentController {

    @PostMapping("/attach/upload")
    public Map<String, Object> upload(@RequestParam("file") MultipartFile file) throws IOException {
        Attachment attachment = AttachmentHelper.addAttachment("upload", file.getOriginalFilename(), file.getBytes(),
                AttachmentScope.HOLDER);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("attachmentId", attachment.getID());
        answer.put("filename", attachment.getFilename());
        answer.put("size", file.getSize());
        return answer;
    }
}
